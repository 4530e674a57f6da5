/*
 * Records a meeting's current synced metadata revision alongside its projection revision, and
 * rejects bad ids, negative versions or malformed hashes as the object is built.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow

data class SyncMeetingMetadataHeadRow(
    val workspaceId: String,
    val meetingId: String,
    val syncVersion: Long,
    val revisionSha256: String,
    val projectionVersion: Long,
    val projectionRevisionSha256: String,
) {
    init {
        require(workspaceId.matches(MeetingRow.MEETING_ID_PATTERN))
        require(meetingId.matches(MeetingRow.MEETING_ID_PATTERN))
        // Zero is allowed for both versions, and only negative values throw.
        require(syncVersion >= 0)
        require(projectionVersion >= 0)
        require(revisionSha256.matches(MeetingRow.SHA256_PATTERN))
        require(projectionRevisionSha256.matches(MeetingRow.SHA256_PATTERN))
    }
}
