/*
 * Names the three outcomes of ensuring the history bootstrap has run.
 */
package ai.ogin.voice.history.db

enum class RoomMeetingHistoryBootstrapStatus {
    IMPORTED,
    MISSING_SOURCE,
    ALREADY_COMPLETE,
}
