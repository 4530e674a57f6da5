/*
 * Binds a MeetingRow into an insert of all 26 meetings columns, in the order of the query's column
 * list. Required fields are bound directly. Each nullable field (start time, input name and
 * transport, transcript and final previews, hashes and source fingerprint) is checked and bound as
 * SQL NULL when absent. The plain INSERT has no conflict clause, so SQLite's default ABORT applies
 * and a duplicate key raises an error. The update adapter in this package rewrites an existing
 * meeting by session_id.
 */
package ai.ogin.voice.history.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("CAST_NEVER_SUCCEEDS", "ktlint:standard:max-line-length", "ktlint:standard:no-multi-spaces", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:trailing-comma-on-declaration-site")
public class MeetingInsertAdapter() : EntityInsertAdapter<MeetingRow>() {
  /**
   * The number of placeholders must equal the number of columns and the highest index bound below.
   * Adding a column means changing the column list, the VALUES list and bind together.
   */
  protected override fun createQuery(): String = "INSERT INTO `meetings` (`session_id`,`meeting_id`,`workspace_id`,`origin_device_id`,`title`,`created_at_epoch_ms`,`started_at_epoch_ms`,`duration_ms`,`input_name`,`input_transport`,`status`,`transcript_preview`,`transcript_locale`,`transcript_revision_kind`,`final_result_status`,`final_transcript_preview`,`final_summary_preview`,`final_decision_count`,`final_todo_count`,`final_revision_sha256`,`final_result_sha256`,`source_fingerprint_sha256`,`archived`,`metadata_version`,`metadata_revision_sha256`,`updated_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MeetingRow) {
    statement.bindText(1, entity.sessionId)
    statement.bindText(2, entity.meetingId)
    statement.bindText(3, entity.workspaceId)
    statement.bindText(4, entity.originDeviceId)
    statement.bindText(5, entity.title)
    statement.bindLong(6, entity.createdAtEpochMs)
    val _tmpStartedAtEpochMs: Long? = entity.startedAtEpochMs
    if (_tmpStartedAtEpochMs == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpStartedAtEpochMs)
    }
    statement.bindLong(8, entity.durationMs)
    val _tmpInputName: String? = entity.inputName
    if (_tmpInputName == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpInputName)
    }
    val _tmpInputTransport: String? = entity.inputTransport
    if (_tmpInputTransport == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpInputTransport)
    }
    // status is required and is stored as the row's wire-name string, while final_result_status
    // below may be NULL.
    statement.bindText(11, entity.statusWireName)
    val _tmpTranscriptPreview: String? = entity.transcriptPreview
    if (_tmpTranscriptPreview == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpTranscriptPreview)
    }
    val _tmpTranscriptLocale: String? = entity.transcriptLocale
    if (_tmpTranscriptLocale == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpTranscriptLocale)
    }
    val _tmpTranscriptRevisionKind: String? = entity.transcriptRevisionKind
    if (_tmpTranscriptRevisionKind == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpTranscriptRevisionKind)
    }
    val _tmpFinalResultStatusWireName: String? = entity.finalResultStatusWireName
    if (_tmpFinalResultStatusWireName == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpFinalResultStatusWireName)
    }
    val _tmpFinalTranscriptPreview: String? = entity.finalTranscriptPreview
    if (_tmpFinalTranscriptPreview == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpFinalTranscriptPreview)
    }
    val _tmpFinalSummaryPreview: String? = entity.finalSummaryPreview
    if (_tmpFinalSummaryPreview == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpFinalSummaryPreview)
    }
    statement.bindLong(18, entity.finalDecisionCount.toLong())
    statement.bindLong(19, entity.finalTodoCount.toLong())
    val _tmpFinalRevisionSha256: String? = entity.finalRevisionSha256
    if (_tmpFinalRevisionSha256 == null) {
      statement.bindNull(20)
    } else {
      statement.bindText(20, _tmpFinalRevisionSha256)
    }
    val _tmpFinalResultSha256: String? = entity.finalResultSha256
    if (_tmpFinalResultSha256 == null) {
      statement.bindNull(21)
    } else {
      statement.bindText(21, _tmpFinalResultSha256)
    }
    val _tmpSourceFingerprintSha256: String? = entity.sourceFingerprintSha256
    if (_tmpSourceFingerprintSha256 == null) {
      statement.bindNull(22)
    } else {
      statement.bindText(22, _tmpSourceFingerprintSha256)
    }
    // archived is stored as an integer flag: true becomes 1 and false becomes 0.
    val _tmp: Long = if (entity.archived) 1 else 0
    statement.bindLong(23, _tmp)
    statement.bindLong(24, entity.metadataVersion)
    // metadataRevisionSha256 is required, unlike the final revision and result hashes above, which
    // may be NULL.
    statement.bindText(25, entity.metadataRevisionSha256)
    statement.bindLong(26, entity.updatedAtEpochMs)
  }
}
