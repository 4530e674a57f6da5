/*
 * Holds the last sequence number for one device in a workspace. Construction rejects ids that do
 * not match MeetingRow's id pattern, and rejects negative sequences.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow

data class SyncDeviceSequenceRow(
    val workspaceId: String,
    val deviceId: String,
    val lastSequence: Long,
) {
    init {
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(MeetingRow.MEETING_ID_PATTERN.matches(deviceId))
        require(lastSequence >= 0L)
    }
}
