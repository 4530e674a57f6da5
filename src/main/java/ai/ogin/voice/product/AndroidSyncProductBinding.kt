/*
 * Imports a canonical sync batch for an authenticated workspace. It decodes the batch, checks the
 * workspace, makes sure a feed cursor exists, durably stages the raw JSON, and then builds one
 * receipt per operation. Storage sits behind two ports, which the secondary constructor wires to
 * Room repositories over one database. A failure before or during staging returns Failed at once.
 * After staging, apply problems only mark individual receipts.
 */
package ai.ogin.voice.product

import ai.ogin.voice.history.db.MeetingHistoryRoomDatabase
import ai.ogin.voice.sync.SyncEntityKind
import ai.ogin.voice.sync.SyncChangeBatch
import ai.ogin.voice.sync.SyncFeedCursor
import ai.ogin.voice.sync.db.AndroidSyncFeedRepository
import ai.ogin.voice.sync.db.AndroidSyncMetadataApplyRepository
import ai.ogin.voice.sync.db.SyncFeedBatchStageResult
import ai.ogin.voice.sync.db.SyncFeedCurrentCursorResult
import ai.ogin.voice.sync.db.SyncFeedCursorInitializeResult
import ai.ogin.voice.sync.db.SyncFeedRepositoryFailure
import ai.ogin.voice.sync.db.SyncMetadataApplyFailure
import ai.ogin.voice.sync.db.SyncMetadataApplyOutcome
import ai.ogin.voice.sync.db.SyncMetadataApplyResult
import java.time.Instant

class AndroidSyncProductBinding(
    private val feed: AndroidSyncFeedPort,
    private val metadataApply: AndroidSyncMetadataApplyPort,
) {
    /**
     * The feed repository is created once, but a new AndroidSyncMetadataApplyRepository is built
     * on every apply call.
     */
    constructor(database: MeetingHistoryRoomDatabase) : this(
        feed = RoomSyncFeedPort(AndroidSyncFeedRepository(database)),
        metadataApply = { workspaceId, operationId, appliedAt ->
            AndroidSyncMetadataApplyRepository(database).apply(workspaceId, operationId, appliedAt)
        },
    )

    fun importCanonicalHistory(
        authenticatedWorkspaceId: String,
        canonicalBatchJson: String,
        receivedAt: Instant,
    ): AndroidSyncProductImportResult {
        // Only IllegalArgumentException maps to INVALID_BUNDLE; any other exception thrown while
        // decoding reaches the caller.
        val batch = try {
            SyncChangeBatch.decodeCanonicalJson(canonicalBatchJson)
        } catch (_: IllegalArgumentException) {
            return failed(AndroidSyncProductImportFailure.INVALID_BUNDLE)
        }
        // The batch is rejected before any store is touched when its decoded workspace differs
        // from the authenticated one.
        if (batch.workspaceId != authenticatedWorkspaceId) {
            return failed(AndroidSyncProductImportFailure.WORKSPACE_MISMATCH)
        }
        // Any cursor failure other than an uninitialized cursor ends the import as
        // CURSOR_UNAVAILABLE.
        when (val cursor = feed.currentCursor(authenticatedWorkspaceId)) {
            is SyncFeedCurrentCursorResult.Failed -> when (cursor.reason) {
                // The first batch for a workspace seeds the cursor from its own cursorBefore, and
                // the import then continues to staging.
                SyncFeedRepositoryFailure.CURSOR_UNINITIALIZED -> when (feed.initializeCursor(batch.cursorBefore)) {
                    is SyncFeedCursorInitializeResult.Success -> Unit
                    is SyncFeedCursorInitializeResult.Failed -> {
                        return failed(AndroidSyncProductImportFailure.CURSOR_INITIALIZATION_FAILED)
                    }
                }
                else -> return failed(AndroidSyncProductImportFailure.CURSOR_UNAVAILABLE)
            }
            is SyncFeedCurrentCursorResult.Success -> Unit
        }
        // The original JSON text is staged, not the decoded batch. Operations are applied only
        // after staging succeeds, so a stage failure leaves all metadata untouched.
        val staged = when (val result = feed.stageCanonicalBatch(
            canonicalJson = canonicalBatchJson,
            authenticatedWorkspace = authenticatedWorkspaceId,
            receivedAt = receivedAt,
        )) {
            is SyncFeedBatchStageResult.Failed -> {
                return failed(AndroidSyncProductImportFailure.DURABLE_STAGE_FAILED)
            }
            is SyncFeedBatchStageResult.Success -> result.outcome
        }
        // Only live meeting-metadata operations are applied automatically; everything else needs review.
        val receipts = batch.operations.map { operation ->
            val outcome = if (operation.tombstone || operation.entityKind != SyncEntityKind.MEETING_METADATA) {
                AndroidSyncProductOperationOutcome.REVIEW_REQUIRED
            } else {
                // The batch's receivedAt is used as appliedAt, and receipts keep the batch's
                // operation order.
                metadataApply.apply(authenticatedWorkspaceId, operation.operationId, receivedAt).toOutcome()
            }
            AndroidSyncProductOperationReceipt(
                operationId = operation.operationId,
                operationSha256 = operation.operationSha256,
                outcome = outcome,
            )
        }
        // Accepted is returned even when some receipts are CONFLICT or APPLY_FAILED, so callers
        // must inspect each receipt.
        return AndroidSyncProductImportResult.Accepted(staged, receipts)
    }

    /**
     * Because this when is used as an expression, it must cover every result and outcome, so any
     * new value needs a mapping here.
     */
    private fun SyncMetadataApplyResult.toOutcome(): AndroidSyncProductOperationOutcome = when (this) {
        is SyncMetadataApplyResult.Success -> when (outcome) {
            SyncMetadataApplyOutcome.APPLIED -> AndroidSyncProductOperationOutcome.APPLIED
            SyncMetadataApplyOutcome.EXACT_REPLAY -> AndroidSyncProductOperationOutcome.EXACT_REPLAY
            SyncMetadataApplyOutcome.CONFLICT -> AndroidSyncProductOperationOutcome.CONFLICT
        }
        is SyncMetadataApplyResult.Failed -> when (reason) {
            // An unsupported kind reported by the store is treated like a skipped kind; every
            // other failure reason becomes APPLY_FAILED.
            SyncMetadataApplyFailure.UNSUPPORTED_ENTITY_KIND ->
                AndroidSyncProductOperationOutcome.REVIEW_REQUIRED
            else -> AndroidSyncProductOperationOutcome.APPLY_FAILED
        }
    }

    private fun failed(reason: AndroidSyncProductImportFailure): AndroidSyncProductImportResult.Failed =
        AndroidSyncProductImportResult.Failed(reason)

    /**
     * Adapter that forwards each port call unchanged to AndroidSyncFeedRepository; only the
     * database constructor uses it.
     */
    private class RoomSyncFeedPort(
        private val repository: AndroidSyncFeedRepository,
    ) : AndroidSyncFeedPort {
        override fun currentCursor(workspaceId: String) = repository.currentCursor(workspaceId)
        override fun initializeCursor(cursor: SyncFeedCursor) = repository.initializeCursor(cursor)
        override fun stageCanonicalBatch(
            canonicalJson: String,
            authenticatedWorkspace: String,
            receivedAt: Instant,
        ) = repository.stageCanonicalBatch(canonicalJson, authenticatedWorkspace, receivedAt)
    }
}
