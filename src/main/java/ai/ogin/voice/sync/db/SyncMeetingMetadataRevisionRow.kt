/*
 * Stores a meeting metadata revision as flat columns plus its canonical JSON, and keeps both forms
 * consistent. Construction runs toRevision, so a row whose columns disagree with the restored
 * JSON, or whose restore call throws, fails before anyone can use it.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.sync.MeetingMetadataSyncRevision

data class SyncMeetingMetadataRevisionRow(
    val workspaceId: String,
    val revisionSha256: String,
    val meetingId: String,
    val metadataVersion: Long,
    val baseRevisionSha256: String?,
    val title: String,
    val archived: Boolean,
    val canonicalJson: String,
) {
    init {
        toRevision()
    }

    fun toRevision(): MeetingMetadataSyncRevision {
        // The canonical JSON and hash are the source of truth, and every column below must equal
        // what they restore to.
        val restored = MeetingMetadataSyncRevision.restore(canonicalJson, revisionSha256)
        require(restored.workspaceId == workspaceId)
        require(restored.meetingId == meetingId)
        require(restored.metadataVersion == metadataVersion)
        require(restored.baseRevisionSha256 == baseRevisionSha256)
        require(restored.title == title)
        require(restored.archived == archived)
        return restored
    }

    companion object {
        fun from(revision: MeetingMetadataSyncRevision) = SyncMeetingMetadataRevisionRow(
            revision.workspaceId,
            revision.revisionSha256,
            revision.meetingId,
            revision.metadataVersion,
            revision.baseRevisionSha256,
            revision.title,
            revision.archived,
            revision.canonicalJson,
        )
    }
}
