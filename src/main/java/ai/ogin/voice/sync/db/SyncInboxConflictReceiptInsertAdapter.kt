/*
 * Stores one SyncInboxConflictReceiptRow in sync_inbox_conflict_receipts using a thirteen-column
 * insert. bind writes the required fields directly. Each of the five nullable fields (the local
 * version, the local revision and the three observed values) gets its own null check, so an absent
 * value becomes SQL NULL rather than text or a number.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncInboxConflictReceiptInsertAdapter : EntityInsertAdapter<SyncInboxConflictReceiptRow>() {
  /**
   * With OR ABORT, a row that breaks a constraint fails the insert with an error.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `sync_inbox_conflict_receipts` (`workspace_id`,`operation_id`,`reason`,`operation_sha256`,`incoming_revision_sha256`,`incoming_base_version`,`incoming_result_version`,`local_version`,`local_revision_sha256`,`recorded_at_utc`,`observed_meeting_status`,`observed_projection_version`,`observed_projection_revision_sha256`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncInboxConflictReceiptRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.operationId)
    statement.bindText(3, entity.reason)
    statement.bindText(4, entity.operationSha256)
    statement.bindText(5, entity.incomingRevisionSha256)
    statement.bindLong(6, entity.incomingBaseVersion)
    statement.bindLong(7, entity.incomingResultVersion)
    // Placeholder 8 takes a Long? and needs bindNull when the value is missing. For example, a
    // localVersion of null stores NULL while 0 stores the integer 0, so the two cases stay
    // distinct.
    val _tmpLocalVersion: Long? = entity.localVersion
    if (_tmpLocalVersion == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpLocalVersion)
    }
    val _tmpLocalRevisionSha256: String? = entity.localRevisionSha256
    if (_tmpLocalRevisionSha256 == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpLocalRevisionSha256)
    }
    // recordedAtUtc sits between the nullable local group and the nullable observed group, and it
    // is always bound as text.
    statement.bindText(10, entity.recordedAtUtc)
    val _tmpObservedMeetingStatus: String? = entity.observedMeetingStatus
    if (_tmpObservedMeetingStatus == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpObservedMeetingStatus)
    }
    // observedProjectionVersion follows the same rule as localVersion: null binds NULL and any
    // number binds as an integer.
    val _tmpObservedProjectionVersion: Long? = entity.observedProjectionVersion
    if (_tmpObservedProjectionVersion == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmpObservedProjectionVersion)
    }
    val _tmpObservedProjectionRevisionSha256: String? = entity.observedProjectionRevisionSha256
    if (_tmpObservedProjectionRevisionSha256 == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpObservedProjectionRevisionSha256)
    }
  }
}
