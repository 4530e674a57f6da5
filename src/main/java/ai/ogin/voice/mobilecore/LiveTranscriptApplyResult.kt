/*
 * Acceptance flag with an optional rejection reason and segment, both defaulting to null.
 */
package ai.ogin.voice.mobilecore

public data class LiveTranscriptApplyResult(
    val accepted: Boolean,
    val rejection: LiveTranscriptRejection? = null,
    val segment: LiveTranscriptSegment? = null,
)
