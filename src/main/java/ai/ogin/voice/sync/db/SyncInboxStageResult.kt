/*
 * Staging yields either a success carrying its outcome or a failure carrying its reason.
 */
package ai.ogin.voice.sync.db

sealed interface SyncInboxStageResult {
    data class Success(val outcome: SyncInboxStageOutcome) : SyncInboxStageResult
    data class Failed(val reason: SyncInboxStageFailure) : SyncInboxStageResult
}
