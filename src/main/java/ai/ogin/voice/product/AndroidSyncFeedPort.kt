/*
 * Port for the sync feed store. AndroidSyncProductBinding reads a workspace cursor, seeds it only
 * when it is uninitialized, and then stages a canonical batch.
 */
package ai.ogin.voice.product

import ai.ogin.voice.sync.SyncFeedCursor
import ai.ogin.voice.sync.db.SyncFeedBatchStageResult
import ai.ogin.voice.sync.db.SyncFeedCurrentCursorResult
import ai.ogin.voice.sync.db.SyncFeedCursorInitializeResult
import java.time.Instant

interface AndroidSyncFeedPort {
    fun currentCursor(workspaceId: String): SyncFeedCurrentCursorResult
    fun initializeCursor(cursor: SyncFeedCursor): SyncFeedCursorInitializeResult
    /**
     * Receives the raw JSON text together with the workspace the caller has already authenticated.
     */
    fun stageCanonicalBatch(
        canonicalJson: String,
        authenticatedWorkspace: String,
        receivedAt: Instant,
    ): SyncFeedBatchStageResult
}
