/*
 * Inserts one SyncOperationRow into sync_operations using fifteen placeholders. bind fills them by
 * position in the query's column order: identifiers and hashes as text, the sequence and versions
 * as integers, tombstone as 1 or 0, and payloadJson as NULL when it is absent.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncOperationInsertAdapter : EntityInsertAdapter<SyncOperationRow>() {
  /**
   * With OR ABORT, a row that violates a constraint makes the statement fail with an error.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `sync_operations` (`operation_id`,`origin_workspace_id`,`origin_device_id`,`device_sequence`,`entity_kind`,`entity_id`,`base_version`,`result_version`,`occurred_at_utc`,`tombstone`,`payload_json`,`payload_sha256`,`operation_sha256`,`kind`,`schema_version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncOperationRow) {
    statement.bindText(1, entity.operationId)
    statement.bindText(2, entity.originWorkspaceId)
    statement.bindText(3, entity.originDeviceId)
    statement.bindLong(4, entity.deviceSequence)
    statement.bindText(5, entity.entityKind)
    statement.bindText(6, entity.entityId)
    statement.bindLong(7, entity.baseVersion)
    statement.bindLong(8, entity.resultVersion)
    statement.bindText(9, entity.occurredAtUtc)
    val _tmp: Int = if (entity.tombstone) 1 else 0
    statement.bindLong(10, _tmp.toLong())
    // A null payloadJson binds SQL NULL, while payloadSha256 at placeholder 12 is always bound as
    // text.
    val _tmpPayloadJson: String? = entity.payloadJson
    if (_tmpPayloadJson == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpPayloadJson)
    }
    statement.bindText(12, entity.payloadSha256)
    statement.bindText(13, entity.operationSha256)
    statement.bindText(14, entity.kind)
    // schemaVersion is converted with toLong because bindLong takes a Long.
    statement.bindLong(15, entity.schemaVersion.toLong())
  }
}
