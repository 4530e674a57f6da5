/*
 * Result of initializing a sync feed cursor: a success outcome or a repository failure reason.
 */
package ai.ogin.voice.sync.db

sealed interface SyncFeedCursorInitializeResult {
    data class Success(
        val outcome: SyncFeedCursorInitializeOutcome,
    ) : SyncFeedCursorInitializeResult

    data class Failed(
        val reason: SyncFeedRepositoryFailure,
    ) : SyncFeedCursorInitializeResult
}
