/*
 * Single-method port that applies one synced metadata operation, so a lambda can implement it.
 */
package ai.ogin.voice.product

import ai.ogin.voice.sync.db.SyncMetadataApplyResult
import java.time.Instant

fun interface AndroidSyncMetadataApplyPort {
    fun apply(workspaceId: String, operationId: String, appliedAt: Instant): SyncMetadataApplyResult
}
