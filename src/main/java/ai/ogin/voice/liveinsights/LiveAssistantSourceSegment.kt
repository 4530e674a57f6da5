/*
 * Holds one revision of a transcript segment that serves as source text for the live assistant.
 * Construction fails unless the ids, the positive version and revision, the time range, the text
 * limits and the hash all pass.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireSessionId
import ai.ogin.voice.mobilecore.requireSha256

data class LiveAssistantSourceSegment(
    val sessionId: String,
    val liveVersion: Long,
    val segmentId: String,
    val revision: Long,
    val startMonotonicUs: Long,
    val endMonotonicUs: Long,
    val text: String,
    val textSha256: String,
    val stability: LiveSourceStability,
) {
    init {
        requireSessionId(sessionId)
        require(liveVersion > 0) { "source LIVE version must be positive" }
        requirePortableId("source segment id", segmentId)
        require(revision > 0) { "source segment revision must be positive" }
        requireTimeRange(startMonotonicUs, endMonotonicUs)
        requireSafeText("source text", text, MAX_SOURCE_TEXT_CHARS)
        requireSha256("source text sha256", textSha256)
        // Ties the hash to this exact text, so a segment can never carry a hash of other or stale
        // text.
        require(textSha256 == LiveAssistantText.sha256(text)) {
            "source text hash does not match"
        }
    }

    companion object {
        const val MAX_SOURCE_TEXT_CHARS = 32_768
    }
}
