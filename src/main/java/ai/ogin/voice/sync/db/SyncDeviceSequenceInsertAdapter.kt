/*
 * Inserts a SyncDeviceSequenceRow into sync_device_sequences, binding the workspace and device ids
 * as text and lastSequence as an integer.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncDeviceSequenceInsertAdapter : EntityInsertAdapter<SyncDeviceSequenceRow>() {
  /**
   * With OR IGNORE, a conflicting row is dropped and the stored last_sequence is left as it was.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `sync_device_sequences` (`workspace_id`,`device_id`,`last_sequence`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncDeviceSequenceRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.deviceId)
    statement.bindLong(3, entity.lastSequence)
  }
}
