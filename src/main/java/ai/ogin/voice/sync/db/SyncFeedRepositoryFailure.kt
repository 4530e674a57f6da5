/*
 * Lists the reasons a sync feed repository operation can fail, as carried by failed results.
 */
package ai.ogin.voice.sync.db

enum class SyncFeedRepositoryFailure {
    INVALID_CURSOR,
    INVALID_BATCH,
    INVALID_AUTHENTICATED_WORKSPACE,
    WORKSPACE_MISMATCH,
    CURSOR_UNINITIALIZED,
    CURSOR_MISMATCH,
    INBOX_STAGE_FAILED,
    STORAGE_FAILED,
}
