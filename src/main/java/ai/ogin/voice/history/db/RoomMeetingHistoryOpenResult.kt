/*
 * Opening yields either a ready repository together with its bootstrap status, or a single failure
 * reason.
 */
package ai.ogin.voice.history.db

sealed interface RoomMeetingHistoryOpenResult {
    data class Ready(
        val repository: RoomMeetingHistoryRepository,
        val bootstrapStatus: RoomMeetingHistoryBootstrapStatus,
    ) : RoomMeetingHistoryOpenResult

    data class Failed(val reason: RoomMeetingHistoryFailure) : RoomMeetingHistoryOpenResult
}
