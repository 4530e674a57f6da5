/*
 * Holds one meeting's metadata revision and can only be built when every field is well formed and
 * the stored hash matches the fields it covers. from copies a MeetingRow field for field, so a row
 * whose hash disagrees with its fields throws IllegalArgumentException here.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingMetadataRevision
import ai.ogin.voice.history.db.MeetingRow

data class MeetingMetadataRevisionRow(
    val workspaceId: String,
    val meetingId: String,
    val metadataVersion: Long,
    val revisionSha256: String,
    val originDeviceId: String,
    val sessionId: String,
    val title: String,
    val archived: Boolean,
    val updatedAtEpochMs: Long,
) {
    init {
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(MeetingRow.MEETING_ID_PATTERN.matches(meetingId))
        require(MeetingRow.MEETING_ID_PATTERN.matches(originDeviceId))
        require(MeetingRow.SESSION_ID_PATTERN.matches(sessionId))
        require(metadataVersion >= 0)
        // A title must contain a non-space character and be at most 120 characters long; a
        // 121-character title fails.
        require(title.isNotBlank() && title.length <= 120)
        require(updatedAtEpochMs > 0)
        require(MeetingRow.SHA256_PATTERN.matches(revisionSha256))
        // The hash covers workspace, origin device, session, meeting, title, archived flag and
        // version but not updatedAtEpochMs, so changing only the timestamp keeps the same hash.
        require(
            revisionSha256 == MeetingMetadataRevision.sha256(
                workspaceId,
                originDeviceId,
                sessionId,
                meetingId,
                title,
                archived,
                metadataVersion,
            ),
        )
    }

    companion object {
        fun from(row: MeetingRow): MeetingMetadataRevisionRow = MeetingMetadataRevisionRow(
            workspaceId = row.workspaceId,
            meetingId = row.meetingId,
            metadataVersion = row.metadataVersion,
            revisionSha256 = row.metadataRevisionSha256,
            originDeviceId = row.originDeviceId,
            sessionId = row.sessionId,
            title = row.title,
            archived = row.archived,
            updatedAtEpochMs = row.updatedAtEpochMs,
        )
    }
}
