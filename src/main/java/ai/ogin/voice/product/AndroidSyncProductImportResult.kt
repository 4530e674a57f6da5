/*
 * Models an import as either accepted, with a stage outcome and per-operation receipts, or failed
 * with a single reason.
 */
package ai.ogin.voice.product

import ai.ogin.voice.sync.db.SyncFeedBatchStageOutcome

sealed interface AndroidSyncProductImportResult {
    /**
     * Both flags default to false when the caller omits them.
     */
    data class Accepted(
        val stageOutcome: SyncFeedBatchStageOutcome,
        val operations: List<AndroidSyncProductOperationReceipt>,
        val networkUsed: Boolean = false,
        val originalAudioTouched: Boolean = false
    ) : AndroidSyncProductImportResult

    data class Failed(val reason: AndroidSyncProductImportFailure) : AndroidSyncProductImportResult
}
