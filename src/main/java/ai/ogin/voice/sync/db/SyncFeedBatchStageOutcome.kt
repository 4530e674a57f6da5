/*
 * Tells whether a feed batch was newly staged or exactly repeated an existing one.
 */
package ai.ogin.voice.sync.db

enum class SyncFeedBatchStageOutcome {
    STAGED,
    EXACT_REPLAY,
}
