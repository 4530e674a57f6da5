/*
 * Inserts a MeetingMetadataRevisionRow into meeting_metadata_revisions. bind writes nine values by
 * position to match the column order in createQuery, and updated_at_epoch_ms is stored as an
 * integer.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MeetingMetadataRevisionInsertAdapter :
    EntityInsertAdapter<MeetingMetadataRevisionRow>() {
  /**
   * With OR ABORT, a constraint conflict makes the insert throw rather than skip the row.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `meeting_metadata_revisions` (`workspace_id`,`meeting_id`,`metadata_version`,`revision_sha256`,`origin_device_id`,`session_id`,`title`,`archived`,`updated_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MeetingMetadataRevisionRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.meetingId)
    statement.bindLong(3, entity.metadataVersion)
    statement.bindText(4, entity.revisionSha256)
    statement.bindText(5, entity.originDeviceId)
    statement.bindText(6, entity.sessionId)
    statement.bindText(7, entity.title)
    // archived is stored as the integer 1 or 0.
    val _tmp: Int = if (entity.archived) 1 else 0
    statement.bindLong(8, _tmp.toLong())
    statement.bindLong(9, entity.updatedAtEpochMs)
  }
}
