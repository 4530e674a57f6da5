/*
 * Inserts a SyncOutboxStateRow into sync_outbox_state. It binds the operation id and status as
 * text, the attempt count and two epoch-millisecond times as integers, and terminalReason as text
 * or NULL.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncOutboxStateInsertAdapter : EntityInsertAdapter<SyncOutboxStateRow>() {
  /**
   * With OR ABORT, a conflicting row raises an error.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `sync_outbox_state` (`operation_id`,`status`,`attempt_count`,`next_attempt_at_epoch_ms`,`updated_at_epoch_ms`,`terminal_reason`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncOutboxStateRow) {
    statement.bindText(1, entity.operationId)
    statement.bindText(2, entity.status)
    statement.bindLong(3, entity.attemptCount.toLong())
    statement.bindLong(4, entity.nextAttemptAtEpochMs)
    statement.bindLong(5, entity.updatedAtEpochMs)
    // A null terminalReason stores SQL NULL.
    val _tmpTerminalReason: String? = entity.terminalReason
    if (_tmpTerminalReason == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpTerminalReason)
    }
  }
}
