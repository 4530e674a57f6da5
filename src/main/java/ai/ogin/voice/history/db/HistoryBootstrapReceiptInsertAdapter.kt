/*
 * Binds a HistoryBootstrapReceiptRow into an insert into history_bootstrap_receipts. The receipt
 * records whether a source was present, its schema version and hash, the source, imported and
 * rejected record counts, and a completion time. OR ABORT makes a conflicting receipt fail with an
 * error rather than overwrite one already stored.
 */
package ai.ogin.voice.history.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "ktlint:standard:max-line-length", "ktlint:standard:no-multi-spaces", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site")
public class HistoryBootstrapReceiptInsertAdapter() : EntityInsertAdapter<HistoryBootstrapReceiptRow>() {
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `history_bootstrap_receipts` (`workspace_id`,`bootstrap_key`,`source_present`,`source_schema_version`,`source_sha256`,`source_record_count`,`imported_record_count`,`rejected_record_count`,`completed_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: HistoryBootstrapReceiptRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.bootstrapKey)
    // Unlike the state row, sourcePresent here is non-null, so only 1 or 0 is ever written.
    val _tmp: Int = if (entity.sourcePresent) 1 else 0
    statement.bindLong(3, _tmp.toLong())
    val _tmpSourceSchemaVersion: Int? = entity.sourceSchemaVersion
    if (_tmpSourceSchemaVersion == null) {
      statement.bindNull(4)
    } else {
      statement.bindLong(4, _tmpSourceSchemaVersion.toLong())
    }
    val _tmpSourceSha256: String? = entity.sourceSha256
    if (_tmpSourceSha256 == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpSourceSha256)
    }
    // The three counts are bound exactly as given, and no relation between them is enforced here:
    // for example, 10, 8 and 1 are stored as is.
    statement.bindLong(6, entity.sourceRecordCount.toLong())
    statement.bindLong(7, entity.importedRecordCount.toLong())
    statement.bindLong(8, entity.rejectedRecordCount.toLong())
    statement.bindLong(9, entity.completedAtEpochMs)
  }
}
