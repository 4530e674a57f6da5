/*
 * Wraps a repository outcome as either a Success carrying the value or a Failed carrying a reason;
 * Failed fits any result type through Nothing.
 */
package ai.ogin.voice.history.db

sealed interface RoomMeetingHistoryResult<out T> {
    data class Success<T>(val value: T) : RoomMeetingHistoryResult<T>

    data class Failed(val reason: RoomMeetingHistoryFailure) : RoomMeetingHistoryResult<Nothing>
}
