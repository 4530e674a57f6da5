/*
 * Failure kinds that a sync conflict repository operation can report instead of a result.
 */
package ai.ogin.voice.sync.db

enum class SyncConflictRepositoryFailure {
    INVALID_REQUEST,
    CONFLICT_NOT_FOUND,
    CONFLICT_CHANGED,
    LOCAL_MEETING_UNAVAILABLE,
    ACTIVE_MEETING_ARCHIVE_FORBIDDEN,
    STORAGE_UNAVAILABLE,
}
