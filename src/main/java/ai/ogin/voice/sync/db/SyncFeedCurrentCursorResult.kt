/*
 * Carries the current feed cursor on success, or otherwise the feed repository failure that
 * prevented returning it.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.sync.SyncFeedCursor

sealed interface SyncFeedCurrentCursorResult {
    data class Success(
        val cursor: SyncFeedCursor,
    ) : SyncFeedCurrentCursorResult

    data class Failed(
        val reason: SyncFeedRepositoryFailure,
    ) : SyncFeedCurrentCursorResult
}
