/*
 * Lists the results a metadata sync apply can report other than failure.
 */
package ai.ogin.voice.sync.db

enum class SyncMetadataApplyOutcome {
    APPLIED,
    EXACT_REPLAY,
    CONFLICT,
}
