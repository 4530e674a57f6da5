/*
 * Holds the list of changes from reconciling a live revision against final results, and checks its
 * size, revision presence and id uniqueness at construction.
 */
package ai.ogin.voice.finalresults

import ai.ogin.voice.mobilecore.requireSha256

data class FinalReconcileReceipt(
    val liveRevisionSha256: String?,
    val changes: List<FinalReconcileChange>,
) {
    init {
        liveRevisionSha256?.let { requireSha256("live revision sha256", it) }
        require(changes.size <= MAX_CHANGES)
        // A revision hash is present exactly when there is at least one change, so NO_LIVE is the
        // only shape without a revision.
        require((liveRevisionSha256 == null) == changes.isEmpty())

        // Null ids from ADDED or REMOVED entries are dropped first, so only real ids must be
        // unique on each side.
        val liveIds = changes.mapNotNull { it.liveSegmentId }
        require(liveIds.distinct().size == liveIds.size)
        val finalIds = changes.mapNotNull { it.finalSegmentId }
        require(finalIds.distinct().size == finalIds.size)
    }

    companion object {
        val NO_LIVE = FinalReconcileReceipt(liveRevisionSha256 = null, changes = emptyList())
        const val MAX_CHANGES = 20_000
    }
}
