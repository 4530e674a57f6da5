/*
 * Carries a session's identifiers and source-audio facts alongside the audio input, and checks
 * none of them itself.
 */
package ai.ogin.voice.finalresults

data class FinalProcessingRequest(
    val sessionId: String,
    val meetingId: String,
    val sourceAudioSha256: String,
    val sourceAudioByteCount: Long,
    val capturedAudioDurationMs: Long,
    val audio: VerifiedFinalAudioInput
)
