/*
 * Compares a live transcript revision with final segments position by position and records one
 * change for each position, matching texts by the SHA-256 of their UTF-8 bytes.
 */
package ai.ogin.voice.live

import ai.ogin.voice.finalresults.FinalReconcileChange
import ai.ogin.voice.finalresults.FinalReconcileChangeKind
import ai.ogin.voice.finalresults.FinalReconcileReceipt
import ai.ogin.voice.finalresults.FinalTranscriptSegment
import ai.ogin.voice.history.db.sha256
import java.io.IOException
import java.security.NoSuchAlgorithmException

object FinalTranscriptReconciler {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun reconcile(
        live: VerifiedLiveTranscriptRevision,
        finalSegments: List<FinalTranscriptSegment>,
    ): FinalReconcileReceipt {
        // An empty final list is rejected with IllegalArgumentException, while an empty live list
        // makes every position ADDED.
        require(finalSegments.isNotEmpty())
        // Positions run to the end of the longer list: with 3 live and 2 final segments, position
        // 2 is REMOVED; with 1 live and 3 final segments, positions 1 and 2 are ADDED.
        val maxPosition = maxOf(live.segments.size, finalSegments.size)
        val changes = (0 until maxPosition).map { position ->
            val liveSegment = live.segments.getOrNull(position)
            val finalSegment = finalSegments.getOrNull(position)
            val finalTextSha = finalSegment?.let {
                sha256(it.text.toByteArray(Charsets.UTF_8))
            }
            val kind = when {
                liveSegment == null -> FinalReconcileChangeKind.ADDED
                finalSegment == null -> FinalReconcileChangeKind.REMOVED
                // Segments count as unchanged when the final text's hash equals the stored live
                // hash; segment ids are not compared.
                liveSegment.textSha256 == finalTextSha -> FinalReconcileChangeKind.UNCHANGED
                else -> FinalReconcileChangeKind.CHANGED
            }
            FinalReconcileChange(
                kind = kind,
                liveSegmentId = liveSegment?.segmentId,
                finalSegmentId = finalSegment?.segmentId,
                liveTextSha256 = liveSegment?.textSha256,
                finalTextSha256 = finalTextSha,
            )
        }
        return FinalReconcileReceipt(
            liveRevisionSha256 = live.revisionSha256,
            changes = changes,
        )
    }
}
