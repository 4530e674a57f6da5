/*
 * Inserts a SyncFeedNoopReceiptRow into sync_feed_noop_receipts, binding its three text fields in
 * the order of the column list.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncFeedNoopReceiptInsertAdapter : EntityInsertAdapter<SyncFeedNoopReceiptRow>() {
  /**
   * With OR IGNORE, a row that conflicts with a constraint is skipped instead of raising an error.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `sync_feed_noop_receipts` (`workspace_id`,`batch_sha256`,`cursor_sha256`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncFeedNoopReceiptRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.batchSha256)
    statement.bindText(3, entity.cursorSha256)
  }
}
