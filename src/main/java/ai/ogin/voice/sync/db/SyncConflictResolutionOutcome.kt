/*
 * Tells a fresh resolution apart from an exact replay of one.
 */
package ai.ogin.voice.sync.db

enum class SyncConflictResolutionOutcome {
    RESOLVED,
    EXACT_REPLAY,
}
