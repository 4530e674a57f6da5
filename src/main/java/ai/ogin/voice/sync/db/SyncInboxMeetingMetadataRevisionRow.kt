/*
 * Stores an incoming metadata revision as flat columns next to its canonical JSON and hash, and
 * keeps the two views consistent. Construction rebuilds the revision from the JSON through
 * toRevision, which compares each restored field with its column, and then requires a parent hash,
 * so a root revision cannot be stored. from flattens a revision the other way, and because it goes
 * through the constructor, the same checks run again.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow
import ai.ogin.voice.sync.MeetingMetadataSyncRevision

/**
 * Row-shaped database boundary for one incoming meeting metadata
 * revision.
 */
data class SyncInboxMeetingMetadataRevisionRow(
    val workspaceId: String,
    val operationId: String,
    val meetingId: String,
    val metadataVersion: Long,
    val revisionSha256: String,
    val baseRevisionSha256: String,
    val title: String,
    val archived: Boolean,
    val canonicalJson: String
) {
    init {
        require(operationId.matches(MeetingRow.MEETING_ID_PATTERN))
        // Only operationId is checked by pattern; every other column is checked by matching it
        // against the restored revision.
        val revision = toRevision()
        require(revision.baseRevisionSha256 != null) {
            "incoming metadata revision requires a parent"
        }
    }

    fun toRevision(): MeetingMetadataSyncRevision =
        MeetingMetadataSyncRevision.restore(canonicalJson, revisionSha256).also { revision ->
            require(revision.workspaceId == workspaceId)
            require(revision.meetingId == meetingId)
            require(revision.metadataVersion == metadataVersion)
            require(revision.baseRevisionSha256 == baseRevisionSha256)
            require(revision.title == title)
            require(revision.archived == archived)
        }

    companion object {
        fun from(
            operationId: String,
            revision: MeetingMetadataSyncRevision
        ): SyncInboxMeetingMetadataRevisionRow =
            SyncInboxMeetingMetadataRevisionRow(
                workspaceId = revision.workspaceId,
                operationId = operationId,
                meetingId = revision.meetingId,
                metadataVersion = revision.metadataVersion,
                revisionSha256 = revision.revisionSha256,
                baseRevisionSha256 = requireNotNull(revision.baseRevisionSha256),
                title = revision.title,
                archived = revision.archived,
                canonicalJson = revision.canonicalJson
            )
    }
}
