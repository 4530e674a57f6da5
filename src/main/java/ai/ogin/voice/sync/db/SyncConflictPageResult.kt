/*
 * Because the interface is sealed, callers match both cases: Success wraps a page and Failed wraps
 * a repository failure reason.
 */
package ai.ogin.voice.sync.db

/** Typed result of reading a page of sync conflicts. */
sealed interface SyncConflictPageResult {
    data class Success(val page: SyncConflictPage) : SyncConflictPageResult
    data class Failed(val reason: SyncConflictRepositoryFailure) : SyncConflictPageResult
}
