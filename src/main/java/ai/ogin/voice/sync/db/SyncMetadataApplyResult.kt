/*
 * Reports applying sync metadata either as a successful outcome or a failure reason.
 */
package ai.ogin.voice.sync.db

sealed interface SyncMetadataApplyResult {
    data class Success(val outcome: SyncMetadataApplyOutcome) : SyncMetadataApplyResult

    data class Failed(val reason: SyncMetadataApplyFailure) : SyncMetadataApplyResult
}
