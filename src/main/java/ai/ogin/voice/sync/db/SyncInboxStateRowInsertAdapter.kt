/*
 * Maps a SyncInboxStateRow onto an insert into sync_inbox_state, binding workspace_id,
 * operation_id, status and terminal_reason in order. OR ABORT makes a constraint conflict fail the
 * statement instead of overwriting the existing state row.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncInboxStateRowInsertAdapter : EntityInsertAdapter<SyncInboxStateRow>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `sync_inbox_state` (`workspace_id`,`operation_id`,`status`,`terminal_reason`) VALUES (?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: SyncInboxStateRow) {
        statement.bindText(1, entity.workspaceId)
        statement.bindText(2, entity.operationId)
        statement.bindText(3, entity.status)
        val _tmpTerminalReason = entity.terminalReason
        // terminalReason may be absent, in which case column 4 is bound to SQL NULL.
        if (_tmpTerminalReason == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpTerminalReason)
        }
    }
}
