/*
 * Pairs a SyncOperation with a revision SHA-256 string as one result value.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.sync.SyncOperation

data class AndroidSyncMutationResult(
    val operation: SyncOperation,
    val revisionSha256: String,
)
