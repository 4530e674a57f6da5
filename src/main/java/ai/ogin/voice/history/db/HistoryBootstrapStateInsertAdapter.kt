/*
 * Binds a HistoryBootstrapStateRow into the ten parameters of an insert into
 * history_bootstrap_state, and writes SQL NULL for each nullable field that is null. The insert
 * uses OR IGNORE, so if a conflicting row is already present it is left untouched and the new
 * values are dropped without an error. To change an existing state row, use the update adapter in
 * this package, which writes the same columns keyed by workspace_id and bootstrap_key.
 */
package ai.ogin.voice.history.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "ktlint:standard:max-line-length", "ktlint:standard:no-multi-spaces", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site")
public class HistoryBootstrapStateInsertAdapter() : EntityInsertAdapter<HistoryBootstrapStateRow>() {
  protected override fun createQuery(): String = "INSERT OR IGNORE INTO `history_bootstrap_state` (`workspace_id`,`bootstrap_key`,`phase`,`attempt`,`source_present`,`source_schema_version`,`source_sha256`,`started_at_epoch_ms`,`updated_at_epoch_ms`,`failure_code`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: HistoryBootstrapStateRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.bootstrapKey)
    statement.bindText(3, entity.phase)
    statement.bindLong(4, entity.attempt.toLong())
    val _tmpSourcePresent: Boolean? = entity.sourcePresent
    // sourcePresent has three states: null binds NULL, true binds 1 and false binds 0, so an
    // unknown value stays distinct from false.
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
    // startedAtEpochMs above may be NULL, but updatedAtEpochMs is non-null on the row and is
    // always written.
    statement.bindLong(9, entity.updatedAtEpochMs)
    val _tmpFailureCode: String? = entity.failureCode
    if (_tmpFailureCode == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpFailureCode)
    }
  }
}
