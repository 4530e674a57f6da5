/*
 * Binds one SyncInboxOperationRow onto the fifteen placeholders of an insert into
 * sync_inbox_operations, in the same order as the column list in createQuery. Room calls
 * createQuery once to prepare the statement, then bind for each row. INSERT OR ABORT makes a row
 * that breaks a table constraint fail the statement rather than replace the existing row.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncInboxOperationRowInsertAdapter : EntityInsertAdapter<SyncInboxOperationRow>() {
    override fun createQuery(): String = "INSERT OR ABORT INTO `sync_inbox_operations` (`origin_workspace_id`,`operation_id`,`origin_device_id`,`device_sequence`,`entity_kind`,`entity_id`,`base_version`,`result_version`,`occurred_at_utc`,`tombstone`,`payload_json`,`payload_sha256`,`operation_sha256`,`kind`,`schema_version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: SyncInboxOperationRow) {
        statement.bindText(1, entity.originWorkspaceId)
        statement.bindText(2, entity.operationId)
        statement.bindText(3, entity.originDeviceId)
        statement.bindLong(4, entity.deviceSequence)
        statement.bindText(5, entity.entityKind)
        statement.bindText(6, entity.entityId)
        statement.bindLong(7, entity.baseVersion)
        statement.bindLong(8, entity.resultVersion)
        statement.bindText(9, entity.occurredAtUtc)
        // SQLite has no boolean type, so tombstone is stored as the integer 1 for true and 0 for
        // false.
        statement.bindLong(10, if (entity.tombstone) 1L else 0L)
        val _tmpPayloadJson = entity.payloadJson
        // payloadJson is the only nullable column here, so it alone needs an explicit SQL NULL.
        // Every other field goes through bindText or bindLong directly.
        if (_tmpPayloadJson == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _tmpPayloadJson)
        }
        statement.bindText(12, entity.payloadSha256)
        statement.bindText(13, entity.operationSha256)
        statement.bindText(14, entity.kind)
        statement.bindLong(15, entity.schemaVersion.toLong())
    }
}
