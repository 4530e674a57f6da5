/*
 * Enumerates the reasons that opening or using the meeting history store can fail.
 */
package ai.ogin.voice.history.db

enum class RoomMeetingHistoryFailure {
    IDENTITY_UNAVAILABLE,
    LEGACY_CATALOG_INVALID,
    DATABASE_UNAVAILABLE,
    BOOTSTRAP_FAILED,
    INVALID_REQUEST,
    CLOSED,
    READ_FAILED,
    WRITE_FAILED,
}
