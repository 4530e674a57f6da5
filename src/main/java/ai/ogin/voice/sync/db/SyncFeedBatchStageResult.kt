/*
 * Wraps a batch staging attempt as either a staged or exact-replay outcome, or a feed repository
 * failure reason.
 */
package ai.ogin.voice.sync.db

sealed interface SyncFeedBatchStageResult {
    data class Success(
        val outcome: SyncFeedBatchStageOutcome,
    ) : SyncFeedBatchStageResult

    data class Failed(
        val reason: SyncFeedRepositoryFailure,
    ) : SyncFeedBatchStageResult
}
