/*
 * Binds a HistoryBootstrapStateRow into an update that rewrites all ten columns of the
 * history_bootstrap_state row whose workspace_id and bootstrap_key match the entity's. It pairs
 * with the OR IGNORE insert adapter: the insert only creates a missing row, and this update
 * changes a row that is already there. If no row matches, the statement changes nothing and raises
 * no error.
 */
package ai.ogin.voice.history.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "ktlint:standard:max-line-length", "ktlint:standard:no-multi-spaces", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site")
public class HistoryBootstrapStateUpdateAdapter() : EntityDeleteOrUpdateAdapter<HistoryBootstrapStateRow>() {
  protected override fun createQuery(): String = "UPDATE OR ABORT `history_bootstrap_state` SET `workspace_id` = ?,`bootstrap_key` = ?,`phase` = ?,`attempt` = ?,`source_present` = ?,`source_schema_version` = ?,`source_sha256` = ?,`started_at_epoch_ms` = ?,`updated_at_epoch_ms` = ?,`failure_code` = ? WHERE `workspace_id` = ? AND `bootstrap_key` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: HistoryBootstrapStateRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.bootstrapKey)
    statement.bindText(3, entity.phase)
    statement.bindLong(4, entity.attempt.toLong())
    val _tmpSourcePresent: Boolean? = entity.sourcePresent
    // Uses the same three-state mapping as the insert: null becomes NULL, true becomes 1 and false
    // becomes 0.
    val _tmp: Int? = if (_tmpSourcePresent == null) null else if (_tmpSourcePresent) 1 else 0
    if (_tmp == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmp.toLong())
    }
    val _tmpSourceSchemaVersion: Int? = entity.sourceSchemaVersion
    if (_tmpSourceSchemaVersion == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpSourceSchemaVersion.toLong())
    }
    val _tmpSourceSha256: String? = entity.sourceSha256
    if (_tmpSourceSha256 == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpSourceSha256)
    }
    val _tmpStartedAtEpochMs: Long? = entity.startedAtEpochMs
    if (_tmpStartedAtEpochMs == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpStartedAtEpochMs)
    }
    statement.bindLong(9, entity.updatedAtEpochMs)
    val _tmpFailureCode: String? = entity.failureCode
    if (_tmpFailureCode == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpFailureCode)
    }
    // Parameters 11 and 12 feed the WHERE clause from the same entity, so the key columns are set
    // to the values they are matched on. This adapter therefore cannot move a row to a different
    // key.
    statement.bindText(11, entity.workspaceId)
    statement.bindText(12, entity.bootstrapKey)
  }
}
