/*
 * Inserts a SyncFeedBatchReceiptRow into sync_feed_batch_receipts, binding the batch and cursor
 * hashes, the local position, two counts and the has_more flag in column order.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncFeedBatchReceiptInsertAdapter : EntityInsertAdapter<SyncFeedBatchReceiptRow>() {
  /**
   * With OR IGNORE, a row that conflicts with a constraint is skipped without an error.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `sync_feed_batch_receipts` (`workspace_id`,`batch_sha256`,`cursor_before_sha256`,`cursor_after_sha256`,`previous_batch_sha256`,`local_position`,`operation_count`,`revision_count`,`has_more`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncFeedBatchReceiptRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.batchSha256)
    statement.bindText(3, entity.cursorBeforeSha256)
    statement.bindText(4, entity.cursorAfterSha256)
    // previousBatchSha256 may be null, and a null binds SQL NULL.
    val _tmpPreviousBatchSha256: String? = entity.previousBatchSha256
    if (_tmpPreviousBatchSha256 == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpPreviousBatchSha256)
    }
    statement.bindLong(6, entity.localPosition)
    // Both counts are converted with toLong for bindLong. hasMore is then stored as 1 or 0.
    statement.bindLong(7, entity.operationCount.toLong())
    statement.bindLong(8, entity.revisionCount.toLong())
    val _tmp: Int = if (entity.hasMore) 1 else 0
    statement.bindLong(9, _tmp.toLong())
  }
}
