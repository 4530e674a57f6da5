/*
 * Records one SyncInboxApplyReceiptRow in sync_inbox_apply_receipts. createQuery gives a
 * nine-column insert, and bind fills it from the entity: text fields through bindText and the
 * three version numbers through bindLong.
 */
package ai.ogin.voice.sync.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SyncInboxApplyReceiptInsertAdapter : EntityInsertAdapter<SyncInboxApplyReceiptRow>() {
  /**
   * OR ABORT turns any constraint violation into an error and undoes only this statement; earlier
   * statements in the same transaction are kept.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `sync_inbox_apply_receipts` (`workspace_id`,`operation_id`,`operation_sha256`,`revision_sha256`,`base_version`,`result_version`,`projection_version`,`projection_revision_sha256`,`applied_at_utc`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SyncInboxApplyReceiptRow) {
    statement.bindText(1, entity.workspaceId)
    statement.bindText(2, entity.operationId)
    statement.bindText(3, entity.operationSha256)
    statement.bindText(4, entity.revisionSha256)
    statement.bindLong(5, entity.baseVersion)
    statement.bindLong(6, entity.resultVersion)
    statement.bindLong(7, entity.projectionVersion)
    statement.bindText(8, entity.projectionRevisionSha256)
    statement.bindText(9, entity.appliedAtUtc)
  }
}
