/*
 * Describes one pairing between a live transcript segment and a final segment, identified by ids
 * and SHA-256 text hashes. Construction rejects any mix of nulls and hashes that contradicts its
 * kind, throwing IllegalArgumentException through require.
 */
package ai.ogin.voice.finalresults

import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireSha256

data class FinalReconcileChange(
    val kind: FinalReconcileChangeKind,
    val liveSegmentId: String?,
    val finalSegmentId: String?,
    val liveTextSha256: String?,
    val finalTextSha256: String?,
) {
    /**
     * Formats are checked only for fields that are present; which fields may be null is decided by
     * the kind rule below.
     */
    init {
        liveSegmentId?.let { requirePortableId("live segment id", it) }
        finalSegmentId?.let { requirePortableId("final segment id", it) }
        liveTextSha256?.let { requireSha256("live text sha256", it) }
        finalTextSha256?.let { requireSha256("final text sha256", it) }

        require(
            when (kind) {
                FinalReconcileChangeKind.UNCHANGED -> {
                    // finalTextSha256 needs no null test here, because being equal to the non-null
                    // live hash already forces it to be present.
                    liveSegmentId != null &&
                        finalSegmentId != null &&
                        liveTextSha256 != null &&
                        liveTextSha256 == finalTextSha256
                }
                // Both hashes must be present and must differ; a pair with equal hashes is
                // rejected here and has to be recorded as UNCHANGED.
                FinalReconcileChangeKind.CHANGED -> {
                    liveSegmentId != null &&
                        finalSegmentId != null &&
                        liveTextSha256 != null &&
                        finalTextSha256 != null &&
                        liveTextSha256 != finalTextSha256
                }
                // ADDED carries only the final side and REMOVED only the live side, so any field
                // set on the other side fails.
                FinalReconcileChangeKind.ADDED -> {
                    liveSegmentId == null &&
                        liveTextSha256 == null &&
                        finalSegmentId != null &&
                        finalTextSha256 != null
                }
                FinalReconcileChangeKind.REMOVED -> {
                    liveSegmentId != null &&
                        liveTextSha256 != null &&
                        finalSegmentId == null &&
                        finalTextSha256 == null
                }
            }
        )
    }
}
