/*
 * Reports how a sync conflict resolution ended: an outcome paired with its inbox receipt row, or a
 * repository failure reason.
 */
package ai.ogin.voice.sync.db

sealed interface SyncConflictResolutionResult {
    data class Success(
        val outcome: SyncConflictResolutionOutcome,
        val receipt: SyncInboxConflictResolutionReceiptRow,
    ) : SyncConflictResolutionResult

    data class Failed(
        val reason: SyncConflictRepositoryFailure,
    ) : SyncConflictResolutionResult
}
