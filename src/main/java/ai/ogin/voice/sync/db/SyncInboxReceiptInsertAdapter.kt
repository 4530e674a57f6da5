/*
 * Writes one SyncInboxReceiptRow into sync_inbox_receipts, binding its four text fields to the
 * placeholders in the query's column order.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncInboxReceiptInsertAdapter : EntityInsertAdapter<SyncInboxReceiptRow>() {
  /**
   * With OR ABORT, a constraint violation fails this statement with an error instead of silently
   * skipping the row.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `sync_inbox_receipts` (`workspace_id`,`operation_id`,`operation_sha256`,`received_at_utc`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncInboxReceiptRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.operationId)
    statement.bindText(3, entity.operationSha256)
    statement.bindText(4, entity.receivedAtUtc)
  }
}
