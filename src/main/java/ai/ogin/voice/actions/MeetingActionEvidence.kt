/*
 * Validated snapshot of a timed span of segment text; construction throws unless evidenceSha256
 * equals evidenceDigest over the other fields.
 */
package ai.ogin.voice.actions

import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireSha256

data class MeetingActionEvidence(
    val segmentId: String,
    val sequence: Int,
    val startMs: Long,
    val endMs: Long,
    val textSnapshot: String,
    val evidenceSha256: String,
) {
    init {
        requirePortableId("evidence segment id", segmentId)
        require(sequence >= 0)
        // Spans must be non-empty: startMs 100 with endMs 100 throws.
        require(startMs >= 0 && endMs > startMs)
        requireSafeText(textSnapshot, 1, 32768, "action evidence")
        requireSha256("evidence sha256", evidenceSha256)
        require(evidenceSha256 == evidenceDigest(segmentId, sequence, startMs, endMs, textSnapshot)) {
            "action evidence hash is invalid"
        }
    }
}
