/*
 * Writes one SyncInboxMeetingMetadataRevisionRow into sync_inbox_meeting_metadata_revisions,
 * filling nine placeholders in the same order as the column list.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncInboxMeetingMetadataRevisionInsertAdapter :
    EntityInsertAdapter<SyncInboxMeetingMetadataRevisionRow>() {
  /**
   * With OR ABORT, a row that violates a constraint raises an error rather than being dropped.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `sync_inbox_meeting_metadata_revisions` (`workspace_id`,`operation_id`,`meeting_id`,`metadata_version`,`revision_sha256`,`base_revision_sha256`,`title`,`archived`,`canonical_json`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncInboxMeetingMetadataRevisionRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.operationId)
    statement.bindText(3, entity.meetingId)
    statement.bindLong(4, entity.metadataVersion)
    statement.bindText(5, entity.revisionSha256)
    // Here baseRevisionSha256 is always bound as text; there is no null branch.
    statement.bindText(6, entity.baseRevisionSha256)
    statement.bindText(7, entity.title)
    // SQLite has no boolean type, so archived is stored as an integer: true becomes 1 and false
    // becomes 0.
    val _tmp: Int = if (entity.archived) 1 else 0
    statement.bindLong(8, _tmp.toLong())
    statement.bindText(9, entity.canonicalJson)
  }
}
