/*
 * Inserts one SyncInboxConflictResolutionReceiptRow into sync_inbox_conflict_resolution_receipts.
 * bind fills the twelve placeholders strictly by position, so adding or reordering a column in the
 * query means shifting every later index here. All fields are bound as non-null values.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncInboxConflictResolutionReceiptInsertAdapter :
    EntityInsertAdapter<SyncInboxConflictResolutionReceiptRow>() {
  /**
   * With OR ABORT, a conflicting row raises an error instead of being ignored.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `sync_inbox_conflict_resolution_receipts` (`workspace_id`,`operation_id`,`choice`,`actor_id`,`incoming_revision_sha256`,`local_revision_sha256`,`selected_title`,`selected_archived`,`result_operation_id`,`result_operation_sha256`,`result_revision_sha256`,`resolved_at_utc`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncInboxConflictResolutionReceiptRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.operationId)
    statement.bindText(3, entity.choice)
    statement.bindText(4, entity.actorId)
    statement.bindText(5, entity.incomingRevisionSha256)
    statement.bindText(6, entity.localRevisionSha256)
    statement.bindText(7, entity.selectedTitle)
    // selectedArchived is stored as 1 for true and 0 for false.
    val _tmp: Int = if (entity.selectedArchived) 1 else 0
    statement.bindLong(8, _tmp.toLong())
    statement.bindText(9, entity.resultOperationId)
    statement.bindText(10, entity.resultOperationSha256)
    statement.bindText(11, entity.resultRevisionSha256)
    statement.bindText(12, entity.resolvedAtUtc)
  }
}
