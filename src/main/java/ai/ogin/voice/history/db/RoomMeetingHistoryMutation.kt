/*
 * Names whether a title or archive change was applied or refused.
 */
package ai.ogin.voice.history.db

enum class RoomMeetingHistoryMutation {
    UPDATED,
    NOT_FOUND_OR_STALE,
}
