/*
 * Holds one operation's outbox delivery state: its status, attempt count and scheduling times. The
 * init block rejects any row that breaks these rules.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow

data class SyncOutboxStateRow(
    val operationId: String,
    val status: String,
    val attemptCount: Int,
    val nextAttemptAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val terminalReason: String? = null,
) {
    init {
        require(MeetingRow.MEETING_ID_PATTERN.matches(operationId))
        require(status in VALID_STATUSES)
        require(attemptCount >= 0)
        require(nextAttemptAtEpochMs >= 0)
        // A next attempt time of zero is accepted, but the update time must be positive.
        require(updatedAtEpochMs > 0)
        // A terminal reason is only allowed on cancelled rows.
        require(terminalReason == null || terminalReason == LEGACY_LINEAGE_INCOMPATIBLE)
        require(terminalReason == null || status == CANCELLED)
    }

    companion object {
        const val QUEUED = "queued"
        const val LEASED = "leased"
        const val RETRY_WAIT = "retry_wait"
        const val ACKED = "acked"
        const val CANCELLED = "cancelled"
        const val LEGACY_LINEAGE_INCOMPATIBLE = "legacy_lineage_incompatible"
        /**
         * LEGACY_LINEAGE_INCOMPATIBLE is a terminal reason, not a status, so this set leaves it
         * out.
         */
        val VALID_STATUSES = setOf(QUEUED, LEASED, RETRY_WAIT, ACKED, CANCELLED)
    }
}
