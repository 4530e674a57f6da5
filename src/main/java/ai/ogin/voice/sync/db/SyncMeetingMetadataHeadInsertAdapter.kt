/*
 * Inserts a SyncMeetingMetadataHeadRow into sync_meeting_metadata_heads, binding the workspace,
 * the meeting, two version numbers and two revision hashes in column order. Every field is bound
 * without a null check.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncMeetingMetadataHeadInsertAdapter :
    EntityInsertAdapter<SyncMeetingMetadataHeadRow>() {
  /**
   * With OR ABORT, a conflicting head row makes the insert throw instead of replacing or skipping
   * the row.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `sync_meeting_metadata_heads` (`workspace_id`,`meeting_id`,`sync_version`,`revision_sha256`,`projection_version`,`projection_revision_sha256`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncMeetingMetadataHeadRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.meetingId)
    statement.bindLong(3, entity.syncVersion)
    statement.bindText(4, entity.revisionSha256)
    statement.bindLong(5, entity.projectionVersion)
    statement.bindText(6, entity.projectionRevisionSha256)
  }
}
