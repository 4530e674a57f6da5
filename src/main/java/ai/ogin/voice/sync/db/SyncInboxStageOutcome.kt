/*
 * Lists the ways staging can succeed: newly staged, or one of three replays.
 */
package ai.ogin.voice.sync.db

enum class SyncInboxStageOutcome {
    STAGED,
    EXACT_REPLAY,
    APPLIED_REPLAY,
    CONFLICT_REPLAY,
}
