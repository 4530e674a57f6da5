/*
 * Inserts a SyncMeetingMetadataRevisionRow into sync_meeting_metadata_revisions. createQuery
 * supplies the SQL and bind fills its eight placeholders, so the bind indices must follow the
 * column order, in which revision_sha256 comes second.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncMeetingMetadataRevisionInsertAdapter :
    EntityInsertAdapter<SyncMeetingMetadataRevisionRow>() {
  /**
   * With OR IGNORE, a row that breaks a constraint is dropped without raising, so a conflicting
   * insert does nothing.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `sync_meeting_metadata_revisions` (`workspace_id`,`revision_sha256`,`meeting_id`,`metadata_version`,`base_revision_sha256`,`title`,`archived`,`canonical_json`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncMeetingMetadataRevisionRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.revisionSha256)
    statement.bindText(3, entity.meetingId)
    statement.bindLong(4, entity.metadataVersion)
    // A revision with no baseRevisionSha256 stores NULL in base_revision_sha256.
    val _tmpBaseRevisionSha256: String? = entity.baseRevisionSha256
    if (_tmpBaseRevisionSha256 == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpBaseRevisionSha256)
    }
    statement.bindText(6, entity.title)
    // archived binds 1 when true and 0 when false.
    val _tmp: Int = if (entity.archived) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    statement.bindText(8, entity.canonicalJson)
  }
}
