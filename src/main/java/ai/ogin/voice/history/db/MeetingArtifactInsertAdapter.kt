/*
 * Binds a MeetingArtifactRow into a six-column insert into meeting_artifacts, and stores kind and
 * root through the row's wire-name strings.
 */
package ai.ogin.voice.history.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "ktlint:standard:max-line-length", "ktlint:standard:no-multi-spaces", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site")
public class MeetingArtifactInsertAdapter() : EntityInsertAdapter<MeetingArtifactRow>() {
  /**
   * OR ABORT means a constraint conflict, such as a duplicate key, fails this statement with an
   * error instead of replacing or skipping the stored row.
   */
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `meeting_artifacts` (`session_id`,`kind`,`root`,`relative_path`,`byte_count`,`sha256`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MeetingArtifactRow) {
    statement.bindText(1, entity.sessionId)
    statement.bindText(2, entity.kindWireName)
    statement.bindText(3, entity.rootWireName)
    statement.bindText(4, entity.relativePath)
    statement.bindLong(5, entity.byteCount)
    statement.bindText(6, entity.sha256)
  }
}
