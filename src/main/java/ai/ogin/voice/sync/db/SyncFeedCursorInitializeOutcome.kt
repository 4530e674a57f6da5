/*
 * Distinguishes a newly initialized cursor from an identical initialization that was repeated.
 */
package ai.ogin.voice.sync.db

enum class SyncFeedCursorInitializeOutcome {
    INITIALIZED,
    EXACT_REPLAY,
}
