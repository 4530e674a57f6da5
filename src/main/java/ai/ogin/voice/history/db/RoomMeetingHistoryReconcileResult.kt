/*
 * Carries three non-negative tallies: inserted, refreshed and stale-ignored.
 */
package ai.ogin.voice.history.db

data class RoomMeetingHistoryReconcileResult(
    val insertedCount: Int,
    val refreshedCount: Int,
    val staleIgnoredCount: Int,
) {
    /**
     * A negative count throws IllegalArgumentException, including through copy().
     */
    init {
        require(insertedCount >= 0)
        require(refreshedCount >= 0)
        require(staleIgnoredCount >= 0)
    }
}
