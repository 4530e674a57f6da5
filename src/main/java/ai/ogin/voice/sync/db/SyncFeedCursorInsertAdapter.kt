/*
 * Turns a SyncFeedCursorRow into one insert into sync_feed_cursors. EntityInsertAdapter takes the
 * SQL from createQuery and fills its six placeholders through bind, in the query's column order.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncFeedCursorInsertAdapter : EntityInsertAdapter<SyncFeedCursorRow>() {
  /**
   * With OR IGNORE, SQLite skips a row that breaks a constraint without raising an error, and the
   * stored row stays as it was.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `sync_feed_cursors` (`workspace_id`,`cursor_token`,`cursor_sha256`,`initial_cursor_sha256`,`last_batch_sha256`,`local_position`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncFeedCursorRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.cursorToken)
    statement.bindText(3, entity.cursorSha256)
    statement.bindText(4, entity.initialCursorSha256)
    // A null lastBatchSha256 is written as SQL NULL, not as text.
    val _tmpLastBatchSha256: String? = entity.lastBatchSha256
    if (_tmpLastBatchSha256 == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpLastBatchSha256)
    }
    statement.bindLong(6, entity.localPosition)
  }
}
