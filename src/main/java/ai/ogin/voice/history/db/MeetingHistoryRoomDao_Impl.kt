/*
 * Stores and reads meeting history in SQLite through Room: meeting rows, the artifact rows tied to
 * them by session_id, and per-workspace bootstrap state and receipt rows. Writes go through
 * adapters built once in init. Each adapter pairs a fixed SQL statement with a bind routine whose
 * parameter positions follow that statement's column list. Meeting reads make two queries: one
 * collects every returned session_id, and a second loads all their artifacts at once, before the
 * aggregates are built. Compound operations run the base class's logic inside one writable
 * transaction, and the two compare-and-set updates report success through the changed-row count.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.history.MeetingHistoryRecord
import ai.ogin.voice.identity.LocalIdentitySnapshot
import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room DAO implementation over a single RoomDatabase. Every public or internal method runs its
 * work through performBlocking, whose two flags say whether the connection is read-only and
 * whether the block runs in a transaction. Plain statements prepare, bind, step and close their
 * own SQLiteStatement. The overridden compound methods delegate to the base class inside a
 * writable transaction, so the smaller DAO calls they make share one commit or rollback. The
 * companion reports that no type converters are needed.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MeetingHistoryRoomDao_Impl(
  __db: RoomDatabase,
) : MeetingHistoryRoomDao() {
  /**
   * Database handle passed to every performBlocking call, which supplies the SQLiteConnection each
   * block uses.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for meeting_artifacts. It uses OR ROLLBACK, so a constraint conflict on any
   * artifact row rolls back the whole enclosing transaction instead of failing only that
   * statement.
   */
  private val __insertAdapterOfMeetingArtifactRow: EntityInsertAdapter<MeetingArtifactRow>

  /**
   * Insert adapter for history_bootstrap_state. It uses OR IGNORE, so a conflicting row is skipped
   * silently and the stored row is kept unchanged.
   */
  private val __insertAdapterOfHistoryBootstrapStateRow: EntityInsertAdapter<HistoryBootstrapStateRow>

  /**
   * Insert adapter for history_bootstrap_receipts. Like the artifact adapter, it rolls back the
   * enclosing transaction on a constraint conflict.
   */
  private val __insertAdapterOfHistoryBootstrapReceiptRow: EntityInsertAdapter<HistoryBootstrapReceiptRow>

  /**
   * Update adapter for bootstrap state. It finds the target row by the entity's own workspace_id
   * and bootstrap_key.
   */
  private val __updateAdapterOfHistoryBootstrapStateRow: EntityDeleteOrUpdateAdapter<HistoryBootstrapStateRow>

  /**
   * Upsert adapter for meetings. It pairs an insert half with an update half that is keyed on
   * session_id and workspace_id.
   */
  private val __upsertAdapterOfMeetingRow: EntityUpsertAdapter<MeetingRow>
  /**
   * Builds every adapter once. Each adapter's SQL text is fixed, so later calls only rebind
   * parameters from the entity passed in.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfMeetingArtifactRow = object : EntityInsertAdapter<MeetingArtifactRow>() {
      // The six placeholders follow the column list in order. The bind routine below must keep
      // positions 1 to 6 in that same order.
      protected override fun createQuery(): String = "INSERT OR ROLLBACK INTO `meeting_artifacts` (`session_id`,`kind`,`root`,`relative_path`,`byte_count`,`sha256`) VALUES (?,?,?,?,?,?)"

      // Every artifact field is non-null, so each one is bound directly with no NULL branch.
      protected override fun bind(statement: SQLiteStatement, entity: MeetingArtifactRow) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.kindWireName)
        statement.bindText(3, entity.rootWireName)
        statement.bindText(4, entity.relativePath)
        statement.bindLong(5, entity.byteCount)
        statement.bindText(6, entity.sha256)
      }
    }
    this.__insertAdapterOfHistoryBootstrapStateRow = object : EntityInsertAdapter<HistoryBootstrapStateRow>() {
      // With OR IGNORE, an existing row with a conflicting key stays as it is. insertAndReturnId
      // then reports -1 instead of a row id, which lets the caller tell whether this call created
      // the state.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `history_bootstrap_state` (`workspace_id`,`bootstrap_key`,`phase`,`attempt`,`source_present`,`source_schema_version`,`source_sha256`,`started_at_epoch_ms`,`updated_at_epoch_ms`,`failure_code`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HistoryBootstrapStateRow) {
        statement.bindText(1, entity.workspaceId)
        statement.bindText(2, entity.bootstrapKey)
        statement.bindText(3, entity.phase)
        statement.bindLong(4, entity.attempt.toLong())
        // The nullable Boolean is stored as a three-state column: null becomes NULL, true becomes
        // 1 and false becomes 0. getBootstrapState reverses this mapping when it reads the row.
        val _tmpSourcePresent: Int? = entity.sourcePresent?.let { if (it) 1 else 0 }
        if (_tmpSourcePresent == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpSourcePresent.toLong())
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
        // updatedAtEpochMs is non-null and is always bound. The other timestamps and codes around
        // it may be NULL.
        statement.bindLong(9, entity.updatedAtEpochMs)
        val _tmpFailureCode: String? = entity.failureCode
        if (_tmpFailureCode == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFailureCode)
        }
      }
    }
    this.__insertAdapterOfHistoryBootstrapReceiptRow = object : EntityInsertAdapter<HistoryBootstrapReceiptRow>() {
      // Receipt insert with OR ROLLBACK. A conflicting receipt undoes every write made earlier in
      // the same transaction, not just this statement.
      protected override fun createQuery(): String = "INSERT OR ROLLBACK INTO `history_bootstrap_receipts` (`workspace_id`,`bootstrap_key`,`source_present`,`source_schema_version`,`source_sha256`,`source_record_count`,`imported_record_count`,`rejected_record_count`,`completed_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HistoryBootstrapReceiptRow) {
        statement.bindText(1, entity.workspaceId)
        statement.bindText(2, entity.bootstrapKey)
        // On a receipt, sourcePresent is a plain Boolean, so it is always stored as 1 or 0 and
        // never as NULL, unlike the state row.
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
        statement.bindLong(6, entity.sourceRecordCount.toLong())
        statement.bindLong(7, entity.importedRecordCount.toLong())
        statement.bindLong(8, entity.rejectedRecordCount.toLong())
        statement.bindLong(9, entity.completedAtEpochMs)
      }
    }
    this.__updateAdapterOfHistoryBootstrapStateRow = object : EntityDeleteOrUpdateAdapter<HistoryBootstrapStateRow>() {
      // There are twelve parameters. Positions 1 to 10 set every column, and positions 11 and 12
      // select the row. Because both come from the same entity, the key columns are rewritten with
      // their current values. OR ROLLBACK aborts the enclosing transaction on a constraint
      // conflict.
      protected override fun createQuery(): String = "UPDATE OR ROLLBACK `history_bootstrap_state` SET `workspace_id` = ?,`bootstrap_key` = ?,`phase` = ?,`attempt` = ?,`source_present` = ?,`source_schema_version` = ?,`source_sha256` = ?,`started_at_epoch_ms` = ?,`updated_at_epoch_ms` = ?,`failure_code` = ? WHERE `workspace_id` = ? AND `bootstrap_key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: HistoryBootstrapStateRow) {
        statement.bindText(1, entity.workspaceId)
        statement.bindText(2, entity.bootstrapKey)
        statement.bindText(3, entity.phase)
        statement.bindLong(4, entity.attempt.toLong())
        val _tmpSourcePresent: Int? = entity.sourcePresent?.let { if (it) 1 else 0 }
        if (_tmpSourcePresent == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpSourcePresent.toLong())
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
        // The WHERE values come from the entity itself, so an update can never move a row to a
        // different key. If no row has that key, nothing changes.
        statement.bindText(11, entity.workspaceId)
        statement.bindText(12, entity.bootstrapKey)
      }
    }
    // The upsert tries the insert half first. If that hits a unique-constraint conflict, it runs
    // the update half for the same entity, so an existing meeting is overwritten in place with all
    // 26 columns.
    this.__upsertAdapterOfMeetingRow = EntityUpsertAdapter<MeetingRow>(object : EntityInsertAdapter<MeetingRow>() {
      // The 26 columns appear here in the same order as in the update half's SET clause. Both bind
      // routines therefore use positions 1 to 26 for the same fields.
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
        // durationMs, createdAtEpochMs and the two counts below are non-null and are always bound.
        // startedAtEpochMs above may be NULL.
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
        // archived is stored as 1 or 0. The read paths treat any non-zero value as true.
        val _tmp: Int = if (entity.archived) 1 else 0
        statement.bindLong(23, _tmp.toLong())
        statement.bindLong(24, entity.metadataVersion)
        statement.bindText(25, entity.metadataRevisionSha256)
        statement.bindLong(26, entity.updatedAtEpochMs)
      }
    }, object : EntityDeleteOrUpdateAdapter<MeetingRow>() {
      // The plain UPDATE has no conflict clause, so a constraint error here fails only this
      // statement. Rows are matched by session_id together with workspace_id.
      protected override fun createQuery(): String = "UPDATE `meetings` SET `session_id` = ?,`meeting_id` = ?,`workspace_id` = ?,`origin_device_id` = ?,`title` = ?,`created_at_epoch_ms` = ?,`started_at_epoch_ms` = ?,`duration_ms` = ?,`input_name` = ?,`input_transport` = ?,`status` = ?,`transcript_preview` = ?,`transcript_locale` = ?,`transcript_revision_kind` = ?,`final_result_status` = ?,`final_transcript_preview` = ?,`final_summary_preview` = ?,`final_decision_count` = ?,`final_todo_count` = ?,`final_revision_sha256` = ?,`final_result_sha256` = ?,`source_fingerprint_sha256` = ?,`archived` = ?,`metadata_version` = ?,`metadata_revision_sha256` = ?,`updated_at_epoch_ms` = ? WHERE `session_id` = ? AND `workspace_id` = ?"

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
        val _tmp: Int = if (entity.archived) 1 else 0
        statement.bindLong(23, _tmp.toLong())
        statement.bindLong(24, entity.metadataVersion)
        statement.bindText(25, entity.metadataRevisionSha256)
        statement.bindLong(26, entity.updatedAtEpochMs)
        // Positions 27 and 28 fill the WHERE clause from the entity's own session and workspace
        // ids.
        statement.bindText(27, entity.sessionId)
        statement.bindText(28, entity.workspaceId)
      }
    })
  }

  /**
   * Inserts every row in a single writable transaction. An empty list inserts nothing. Because of
   * OR ROLLBACK, one conflicting row undoes the whole batch along with any outer work.
   */
  internal override fun insertArtifacts(rows: List<MeetingArtifactRow>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfMeetingArtifactRow.insert(_connection, rows)
  }

  /**
   * Returns the new row id, or -1 when OR IGNORE skipped the row because the key already existed.
   */
  internal override fun insertBootstrapStateIfAbsent(row: HistoryBootstrapStateRow): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfHistoryBootstrapStateRow.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Runs in its own writable transaction. When called from a wider transaction, a conflict rolls
   * back that wider work too.
   */
  internal override fun insertBootstrapReceipt(row: HistoryBootstrapReceiptRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfHistoryBootstrapReceiptRow.insert(_connection, row)
  }

  /**
   * The handle count is 1 when a row with the entity's key was updated and 0 when none exists.
   * This lets callers detect missing state instead of creating it.
   */
  internal override fun updateBootstrapState(row: HistoryBootstrapStateRow): Int = performBlocking(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfHistoryBootstrapStateRow.handle(_connection, row)
    _result
  }

  /**
   * Although it only reads, this runs the base implementation in a writable transaction, because
   * the read-only flag is false. Every DAO call it makes therefore sees one consistent database
   * state.
   */
  public override fun getProjection(workspaceId: String, sessionId: String): MeetingHistoryRecord? = performBlocking(__db, false, true) { _ ->
    super@MeetingHistoryRoomDao_Impl.getProjection(workspaceId, sessionId)
  }

  /**
   * Runs the base listing logic inside one transaction, so the meeting rows and their related data
   * come from the same snapshot.
   */
  public override fun listProjections(workspaceId: String, limit: Int): List<MeetingHistoryRecord> = performBlocking(__db, false, true) { _ ->
    super@MeetingHistoryRoomDao_Impl.listProjections(workspaceId, limit)
  }

  /**
   * Runs the base reconcile logic inside one writable transaction. If it throws, every write made
   * before the exception is rolled back together.
   */
  public override fun reconcileProjection(record: MeetingHistoryRecord, identity: LocalIdentitySnapshot): ProjectionReconcileOutcome = performBlocking(__db, false, true) { _ ->
    super@MeetingHistoryRoomDao_Impl.reconcileProjection(record, identity)
  }

  /**
   * Runs the base delete logic inside one transaction, so the writes it makes commit together or
   * not at all.
   */
  public override fun deleteProjection(workspaceId: String, sessionId: String): Boolean = performBlocking(__db, false, true) { _ ->
    super@MeetingHistoryRoomDao_Impl.deleteProjection(workspaceId, sessionId)
  }

  /**
   * Passes the expected and new timestamps through unchanged. Any read-then-write sequence in the
   * base logic runs inside this single transaction.
   */
  public override fun updateTitle(
    workspaceId: String,
    sessionId: String,
    title: String,
    expectedUpdatedAtEpochMs: Long,
    newUpdatedAtEpochMs: Long,
  ): Boolean = performBlocking(__db, false, true) { _ ->
    super@MeetingHistoryRoomDao_Impl.updateTitle(workspaceId, sessionId, title, expectedUpdatedAtEpochMs, newUpdatedAtEpochMs)
  }

  /**
   * Wraps the base archive logic in one writable transaction, with the same pass-through arguments
   * as updateTitle.
   */
  public override fun setArchived(
    workspaceId: String,
    sessionId: String,
    archived: Boolean,
    expectedUpdatedAtEpochMs: Long,
    newUpdatedAtEpochMs: Long,
  ): Boolean = performBlocking(__db, false, true) { _ ->
    super@MeetingHistoryRoomDao_Impl.setArchived(workspaceId, sessionId, archived, expectedUpdatedAtEpochMs, newUpdatedAtEpochMs)
  }

  /**
   * Runs the base logic inside one writable transaction. Reading and then creating or advancing
   * the state row cannot interleave with another writer on the same database.
   */
  public override fun beginLegacyBootstrap(
    workspaceId: String,
    source: LegacyCatalogSource,
    nowEpochMs: Long,
  ): HistoryBootstrapStateRow = performBlocking(__db, false, true) { _ ->
    super@MeetingHistoryRoomDao_Impl.beginLegacyBootstrap(workspaceId, source, nowEpochMs)
  }

  /**
   * Runs the base completion logic inside one transaction. The records, identity and receipt
   * writes it performs are committed together, and an exception undoes all of them.
   */
  public override fun completeLegacyBootstrap(
    records: List<MeetingHistoryRecord>,
    identity: LocalIdentitySnapshot,
    receipt: HistoryBootstrapReceiptRow,
  ): Unit = performBlocking(__db, false, true) { _ ->
    super@MeetingHistoryRoomDao_Impl.completeLegacyBootstrap(records, identity, receipt)
  }

  /**
   * Runs the base failure-recording logic inside one writable transaction, using the failure code
   * and time passed in.
   */
  public override fun failLegacyBootstrap(
    workspaceId: String,
    failureCode: String,
    nowEpochMs: Long,
  ): Unit = performBlocking(__db, false, true) { _ ->
    super@MeetingHistoryRoomDao_Impl.failLegacyBootstrap(workspaceId, failureCode, nowEpochMs)
  }

  /**
   * Inserts the meeting or overwrites the existing row, inside its own writable transaction.
   */
  internal override fun upsertMeeting(row: MeetingRow): Unit = performBlocking(__db, false, true) { _connection ->
    __upsertAdapterOfMeetingRow.upsert(_connection, row)
  }

  /**
   * Reads at most one meeting together with its artifacts. The read-only transaction makes the
   * meeting query and the artifact query see the same data.
   */
  public override fun getAggregate(workspaceId: String, sessionId: String): MeetingAggregate? {
    val _sql: String = "\n        SELECT * FROM meetings\n        WHERE workspace_id = ? AND session_id = ?\n        LIMIT 1\n        "
    return performBlocking(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        // Columns are located by name. getColumnIndexOrThrow throws if the table is missing any of
        // the columns read below.
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfMeetingId: Int = getColumnIndexOrThrow(_stmt, "meeting_id")
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "origin_device_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "started_at_epoch_ms")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
        val _columnIndexOfInputName: Int = getColumnIndexOrThrow(_stmt, "input_name")
        val _columnIndexOfInputTransport: Int = getColumnIndexOrThrow(_stmt, "input_transport")
        val _columnIndexOfStatusWireName: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTranscriptPreview: Int = getColumnIndexOrThrow(_stmt, "transcript_preview")
        val _columnIndexOfTranscriptLocale: Int = getColumnIndexOrThrow(_stmt, "transcript_locale")
        val _columnIndexOfTranscriptRevisionKind: Int = getColumnIndexOrThrow(_stmt, "transcript_revision_kind")
        val _columnIndexOfFinalResultStatusWireName: Int = getColumnIndexOrThrow(_stmt, "final_result_status")
        val _columnIndexOfFinalTranscriptPreview: Int = getColumnIndexOrThrow(_stmt, "final_transcript_preview")
        val _columnIndexOfFinalSummaryPreview: Int = getColumnIndexOrThrow(_stmt, "final_summary_preview")
        val _columnIndexOfFinalDecisionCount: Int = getColumnIndexOrThrow(_stmt, "final_decision_count")
        val _columnIndexOfFinalTodoCount: Int = getColumnIndexOrThrow(_stmt, "final_todo_count")
        val _columnIndexOfFinalRevisionSha256: Int = getColumnIndexOrThrow(_stmt, "final_revision_sha256")
        val _columnIndexOfFinalResultSha256: Int = getColumnIndexOrThrow(_stmt, "final_result_sha256")
        val _columnIndexOfSourceFingerprintSha256: Int = getColumnIndexOrThrow(_stmt, "source_fingerprint_sha256")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMetadataVersion: Int = getColumnIndexOrThrow(_stmt, "metadata_version")
        val _columnIndexOfMetadataRevisionSha256: Int = getColumnIndexOrThrow(_stmt, "metadata_revision_sha256")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        // Maps each session_id to the artifact list that the relationship fetch fills in.
        val _collectionArtifacts: ArrayMap<String, MutableList<MeetingArtifactRow>> = ArrayMap()
        // The first pass only collects session_id keys, so that all artifacts can be loaded with
        // one IN query.
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfSessionId)
          if (!_collectionArtifacts.containsKey(_tmpKey)) {
            _collectionArtifacts.put(_tmpKey, mutableListOf())
          }
        }
        // reset rewinds the statement to before its first row while keeping its bound arguments,
        // so the loop below steps the same rows again.
        _stmt.reset()
        // This fetch must run before the second pass, because the aggregates built below take
        // these lists as they are after the fetch.
        __fetchRelationshipmeetingArtifactsAsaiOginVoiceHistoryDbMeetingArtifactRow(_connection, _collectionArtifacts)
        // Because of LIMIT 1, at most one aggregate is built. If no row matches, the result is
        // null.
        val _result: MeetingAggregate? = if (_stmt.step()) {
          val _tmpMeeting: MeetingRow
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpMeetingId: String
          _tmpMeetingId = _stmt.getText(_columnIndexOfMeetingId)
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpStartedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfStartedAtEpochMs)) {
            _tmpStartedAtEpochMs = null
          } else {
            _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpInputName: String?
          if (_stmt.isNull(_columnIndexOfInputName)) {
            _tmpInputName = null
          } else {
            _tmpInputName = _stmt.getText(_columnIndexOfInputName)
          }
          val _tmpInputTransport: String?
          if (_stmt.isNull(_columnIndexOfInputTransport)) {
            _tmpInputTransport = null
          } else {
            _tmpInputTransport = _stmt.getText(_columnIndexOfInputTransport)
          }
          val _tmpStatusWireName: String
          _tmpStatusWireName = _stmt.getText(_columnIndexOfStatusWireName)
          val _tmpTranscriptPreview: String?
          if (_stmt.isNull(_columnIndexOfTranscriptPreview)) {
            _tmpTranscriptPreview = null
          } else {
            _tmpTranscriptPreview = _stmt.getText(_columnIndexOfTranscriptPreview)
          }
          val _tmpTranscriptLocale: String?
          if (_stmt.isNull(_columnIndexOfTranscriptLocale)) {
            _tmpTranscriptLocale = null
          } else {
            _tmpTranscriptLocale = _stmt.getText(_columnIndexOfTranscriptLocale)
          }
          val _tmpTranscriptRevisionKind: String?
          if (_stmt.isNull(_columnIndexOfTranscriptRevisionKind)) {
            _tmpTranscriptRevisionKind = null
          } else {
            _tmpTranscriptRevisionKind = _stmt.getText(_columnIndexOfTranscriptRevisionKind)
          }
          val _tmpFinalResultStatusWireName: String?
          if (_stmt.isNull(_columnIndexOfFinalResultStatusWireName)) {
            _tmpFinalResultStatusWireName = null
          } else {
            _tmpFinalResultStatusWireName = _stmt.getText(_columnIndexOfFinalResultStatusWireName)
          }
          val _tmpFinalTranscriptPreview: String?
          if (_stmt.isNull(_columnIndexOfFinalTranscriptPreview)) {
            _tmpFinalTranscriptPreview = null
          } else {
            _tmpFinalTranscriptPreview = _stmt.getText(_columnIndexOfFinalTranscriptPreview)
          }
          val _tmpFinalSummaryPreview: String?
          if (_stmt.isNull(_columnIndexOfFinalSummaryPreview)) {
            _tmpFinalSummaryPreview = null
          } else {
            _tmpFinalSummaryPreview = _stmt.getText(_columnIndexOfFinalSummaryPreview)
          }
          val _tmpFinalDecisionCount: Int
          // Counts are stored as integers and read back as Long, then narrowed to Int for
          // MeetingRow.
          _tmpFinalDecisionCount = _stmt.getLong(_columnIndexOfFinalDecisionCount).toInt()
          val _tmpFinalTodoCount: Int
          _tmpFinalTodoCount = _stmt.getLong(_columnIndexOfFinalTodoCount).toInt()
          val _tmpFinalRevisionSha256: String?
          if (_stmt.isNull(_columnIndexOfFinalRevisionSha256)) {
            _tmpFinalRevisionSha256 = null
          } else {
            _tmpFinalRevisionSha256 = _stmt.getText(_columnIndexOfFinalRevisionSha256)
          }
          val _tmpFinalResultSha256: String?
          if (_stmt.isNull(_columnIndexOfFinalResultSha256)) {
            _tmpFinalResultSha256 = null
          } else {
            _tmpFinalResultSha256 = _stmt.getText(_columnIndexOfFinalResultSha256)
          }
          val _tmpSourceFingerprintSha256: String?
          if (_stmt.isNull(_columnIndexOfSourceFingerprintSha256)) {
            _tmpSourceFingerprintSha256 = null
          } else {
            _tmpSourceFingerprintSha256 = _stmt.getText(_columnIndexOfSourceFingerprintSha256)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          val _tmpArchived: Boolean
          // Any non-zero stored value reads as archived. For example, 1 gives true and 0 gives
          // false.
          _tmpArchived = _tmp != 0
          val _tmpMetadataVersion: Long
          _tmpMetadataVersion = _stmt.getLong(_columnIndexOfMetadataVersion)
          val _tmpMetadataRevisionSha256: String
          _tmpMetadataRevisionSha256 = _stmt.getText(_columnIndexOfMetadataRevisionSha256)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _tmpMeeting = MeetingRow(_tmpSessionId,_tmpMeetingId,_tmpWorkspaceId,_tmpOriginDeviceId,_tmpTitle,_tmpCreatedAtEpochMs,_tmpStartedAtEpochMs,_tmpDurationMs,_tmpInputName,_tmpInputTransport,_tmpStatusWireName,_tmpTranscriptPreview,_tmpTranscriptLocale,_tmpTranscriptRevisionKind,_tmpFinalResultStatusWireName,_tmpFinalTranscriptPreview,_tmpFinalSummaryPreview,_tmpFinalDecisionCount,_tmpFinalTodoCount,_tmpFinalRevisionSha256,_tmpFinalResultSha256,_tmpSourceFingerprintSha256,_tmpArchived,_tmpMetadataVersion,_tmpMetadataRevisionSha256,_tmpUpdatedAtEpochMs)
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfSessionId)
          val _tmpArtifactsCollection: MutableList<MeetingArtifactRow>
          // getValue cannot miss, because the first pass added every session_id. A meeting with no
          // artifacts gets an empty list.
          _tmpArtifactsCollection = _collectionArtifacts.getValue(_tmpKey_1)
          MeetingAggregate(_tmpMeeting, _tmpArtifactsCollection)
        } else {
          null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Orders meetings by start time, falling back to creation time, newest first. Ties are broken by
   * creation time and then session_id. For example, a meeting started at 500 and created at 100
   * sorts before one that never started but was created at 400.
   */
  internal override fun listAggregatesBounded(workspaceId: String, limit: Int): List<MeetingAggregate> {
    val _sql: String = "\n        SELECT * FROM meetings\n        WHERE workspace_id = ?\n        ORDER BY COALESCE(started_at_epoch_ms, created_at_epoch_ms) DESC,\n                 created_at_epoch_ms DESC,\n                 session_id ASC\n        LIMIT ?\n        "
    return performBlocking(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        // SQLite treats a negative LIMIT as no bound, while 0 returns an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfMeetingId: Int = getColumnIndexOrThrow(_stmt, "meeting_id")
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "origin_device_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "created_at_epoch_ms")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "started_at_epoch_ms")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "duration_ms")
        val _columnIndexOfInputName: Int = getColumnIndexOrThrow(_stmt, "input_name")
        val _columnIndexOfInputTransport: Int = getColumnIndexOrThrow(_stmt, "input_transport")
        val _columnIndexOfStatusWireName: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTranscriptPreview: Int = getColumnIndexOrThrow(_stmt, "transcript_preview")
        val _columnIndexOfTranscriptLocale: Int = getColumnIndexOrThrow(_stmt, "transcript_locale")
        val _columnIndexOfTranscriptRevisionKind: Int = getColumnIndexOrThrow(_stmt, "transcript_revision_kind")
        val _columnIndexOfFinalResultStatusWireName: Int = getColumnIndexOrThrow(_stmt, "final_result_status")
        val _columnIndexOfFinalTranscriptPreview: Int = getColumnIndexOrThrow(_stmt, "final_transcript_preview")
        val _columnIndexOfFinalSummaryPreview: Int = getColumnIndexOrThrow(_stmt, "final_summary_preview")
        val _columnIndexOfFinalDecisionCount: Int = getColumnIndexOrThrow(_stmt, "final_decision_count")
        val _columnIndexOfFinalTodoCount: Int = getColumnIndexOrThrow(_stmt, "final_todo_count")
        val _columnIndexOfFinalRevisionSha256: Int = getColumnIndexOrThrow(_stmt, "final_revision_sha256")
        val _columnIndexOfFinalResultSha256: Int = getColumnIndexOrThrow(_stmt, "final_result_sha256")
        val _columnIndexOfSourceFingerprintSha256: Int = getColumnIndexOrThrow(_stmt, "source_fingerprint_sha256")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMetadataVersion: Int = getColumnIndexOrThrow(_stmt, "metadata_version")
        val _columnIndexOfMetadataRevisionSha256: Int = getColumnIndexOrThrow(_stmt, "metadata_revision_sha256")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _collectionArtifacts: ArrayMap<String, MutableList<MeetingArtifactRow>> = ArrayMap()
        // Collects the distinct session_ids of the bounded page, so artifacts are loaded only for
        // meetings that will be returned.
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfSessionId)
          if (!_collectionArtifacts.containsKey(_tmpKey)) {
            _collectionArtifacts.put(_tmpKey, mutableListOf())
          }
        }
        // Rewinds the statement to the first row so the same page can be read again after the
        // artifact fetch.
        _stmt.reset()
        __fetchRelationshipmeetingArtifactsAsaiOginVoiceHistoryDbMeetingArtifactRow(_connection, _collectionArtifacts)
        val _result: MutableList<MeetingAggregate> = mutableListOf()
        // Builds one aggregate per row, preserving the SQL order.
        while (_stmt.step()) {
          val _item: MeetingAggregate
          val _tmpMeeting: MeetingRow
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpMeetingId: String
          _tmpMeetingId = _stmt.getText(_columnIndexOfMeetingId)
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpStartedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfStartedAtEpochMs)) {
            _tmpStartedAtEpochMs = null
          } else {
            _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpInputName: String?
          if (_stmt.isNull(_columnIndexOfInputName)) {
            _tmpInputName = null
          } else {
            _tmpInputName = _stmt.getText(_columnIndexOfInputName)
          }
          val _tmpInputTransport: String?
          if (_stmt.isNull(_columnIndexOfInputTransport)) {
            _tmpInputTransport = null
          } else {
            _tmpInputTransport = _stmt.getText(_columnIndexOfInputTransport)
          }
          val _tmpStatusWireName: String
          _tmpStatusWireName = _stmt.getText(_columnIndexOfStatusWireName)
          val _tmpTranscriptPreview: String?
          if (_stmt.isNull(_columnIndexOfTranscriptPreview)) {
            _tmpTranscriptPreview = null
          } else {
            _tmpTranscriptPreview = _stmt.getText(_columnIndexOfTranscriptPreview)
          }
          val _tmpTranscriptLocale: String?
          if (_stmt.isNull(_columnIndexOfTranscriptLocale)) {
            _tmpTranscriptLocale = null
          } else {
            _tmpTranscriptLocale = _stmt.getText(_columnIndexOfTranscriptLocale)
          }
          val _tmpTranscriptRevisionKind: String?
          if (_stmt.isNull(_columnIndexOfTranscriptRevisionKind)) {
            _tmpTranscriptRevisionKind = null
          } else {
            _tmpTranscriptRevisionKind = _stmt.getText(_columnIndexOfTranscriptRevisionKind)
          }
          val _tmpFinalResultStatusWireName: String?
          if (_stmt.isNull(_columnIndexOfFinalResultStatusWireName)) {
            _tmpFinalResultStatusWireName = null
          } else {
            _tmpFinalResultStatusWireName = _stmt.getText(_columnIndexOfFinalResultStatusWireName)
          }
          val _tmpFinalTranscriptPreview: String?
          if (_stmt.isNull(_columnIndexOfFinalTranscriptPreview)) {
            _tmpFinalTranscriptPreview = null
          } else {
            _tmpFinalTranscriptPreview = _stmt.getText(_columnIndexOfFinalTranscriptPreview)
          }
          val _tmpFinalSummaryPreview: String?
          if (_stmt.isNull(_columnIndexOfFinalSummaryPreview)) {
            _tmpFinalSummaryPreview = null
          } else {
            _tmpFinalSummaryPreview = _stmt.getText(_columnIndexOfFinalSummaryPreview)
          }
          val _tmpFinalDecisionCount: Int
          _tmpFinalDecisionCount = _stmt.getLong(_columnIndexOfFinalDecisionCount).toInt()
          val _tmpFinalTodoCount: Int
          _tmpFinalTodoCount = _stmt.getLong(_columnIndexOfFinalTodoCount).toInt()
          val _tmpFinalRevisionSha256: String?
          if (_stmt.isNull(_columnIndexOfFinalRevisionSha256)) {
            _tmpFinalRevisionSha256 = null
          } else {
            _tmpFinalRevisionSha256 = _stmt.getText(_columnIndexOfFinalRevisionSha256)
          }
          val _tmpFinalResultSha256: String?
          if (_stmt.isNull(_columnIndexOfFinalResultSha256)) {
            _tmpFinalResultSha256 = null
          } else {
            _tmpFinalResultSha256 = _stmt.getText(_columnIndexOfFinalResultSha256)
          }
          val _tmpSourceFingerprintSha256: String?
          if (_stmt.isNull(_columnIndexOfSourceFingerprintSha256)) {
            _tmpSourceFingerprintSha256 = null
          } else {
            _tmpSourceFingerprintSha256 = _stmt.getText(_columnIndexOfSourceFingerprintSha256)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          val _tmpArchived: Boolean
          _tmpArchived = _tmp != 0
          val _tmpMetadataVersion: Long
          _tmpMetadataVersion = _stmt.getLong(_columnIndexOfMetadataVersion)
          val _tmpMetadataRevisionSha256: String
          _tmpMetadataRevisionSha256 = _stmt.getText(_columnIndexOfMetadataRevisionSha256)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _tmpMeeting = MeetingRow(_tmpSessionId,_tmpMeetingId,_tmpWorkspaceId,_tmpOriginDeviceId,_tmpTitle,_tmpCreatedAtEpochMs,_tmpStartedAtEpochMs,_tmpDurationMs,_tmpInputName,_tmpInputTransport,_tmpStatusWireName,_tmpTranscriptPreview,_tmpTranscriptLocale,_tmpTranscriptRevisionKind,_tmpFinalResultStatusWireName,_tmpFinalTranscriptPreview,_tmpFinalSummaryPreview,_tmpFinalDecisionCount,_tmpFinalTodoCount,_tmpFinalRevisionSha256,_tmpFinalResultSha256,_tmpSourceFingerprintSha256,_tmpArchived,_tmpMetadataVersion,_tmpMetadataRevisionSha256,_tmpUpdatedAtEpochMs)
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfSessionId)
          val _tmpArtifactsCollection: MutableList<MeetingArtifactRow>
          // Each aggregate receives the list filled for its session_id. The list is empty when the
          // meeting has no artifacts.
          _tmpArtifactsCollection = _collectionArtifacts.getValue(_tmpKey_1)
          _item = MeetingAggregate(_tmpMeeting, _tmpArtifactsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Read-only and outside a transaction. COUNT(*) always returns a row, so the zero branch below
   * is only a fallback, and an unknown workspace gives 0.
   */
  public override fun countMeetings(workspaceId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM meetings WHERE workspace_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the single state row for the workspace and key, or null when none has been stored yet.
   */
  public override fun getBootstrapState(workspaceId: String, bootstrapKey: String): HistoryBootstrapStateRow? {
    val _sql: String = "\n        SELECT * FROM history_bootstrap_state\n        WHERE workspace_id = ? AND bootstrap_key = ?\n        LIMIT 1\n        "
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, bootstrapKey)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfBootstrapKey: Int = getColumnIndexOrThrow(_stmt, "bootstrap_key")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfSourcePresent: Int = getColumnIndexOrThrow(_stmt, "source_present")
        val _columnIndexOfSourceSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "source_schema_version")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "source_sha256")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "started_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _columnIndexOfFailureCode: Int = getColumnIndexOrThrow(_stmt, "failure_code")
        val _result: HistoryBootstrapStateRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpBootstrapKey: String
          _tmpBootstrapKey = _stmt.getText(_columnIndexOfBootstrapKey)
          val _tmpPhase: String
          _tmpPhase = _stmt.getText(_columnIndexOfPhase)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpSourcePresent: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfSourcePresent)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfSourcePresent).toInt()
          }
          _tmpSourcePresent = _tmp?.let { it != 0 }
          val _tmpSourceSchemaVersion: Int?
          if (_stmt.isNull(_columnIndexOfSourceSchemaVersion)) {
            _tmpSourceSchemaVersion = null
          } else {
            _tmpSourceSchemaVersion = _stmt.getLong(_columnIndexOfSourceSchemaVersion).toInt()
          }
          val _tmpSourceSha256: String?
          if (_stmt.isNull(_columnIndexOfSourceSha256)) {
            _tmpSourceSha256 = null
          } else {
            _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          }
          val _tmpStartedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfStartedAtEpochMs)) {
            _tmpStartedAtEpochMs = null
          } else {
            _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          }
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpFailureCode: String?
          if (_stmt.isNull(_columnIndexOfFailureCode)) {
            _tmpFailureCode = null
          } else {
            _tmpFailureCode = _stmt.getText(_columnIndexOfFailureCode)
          }
          _result = HistoryBootstrapStateRow(_tmpWorkspaceId,_tmpBootstrapKey,_tmpPhase,_tmpAttempt,_tmpSourcePresent,_tmpSourceSchemaVersion,_tmpSourceSha256,_tmpStartedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpFailureCode)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the completion receipt for the workspace and key, or null when no bootstrap has
   * finished under that key.
   */
  public override fun getBootstrapReceipt(workspaceId: String, bootstrapKey: String): HistoryBootstrapReceiptRow? {
    val _sql: String = "\n        SELECT * FROM history_bootstrap_receipts\n        WHERE workspace_id = ? AND bootstrap_key = ?\n        LIMIT 1\n        "
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, bootstrapKey)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfBootstrapKey: Int = getColumnIndexOrThrow(_stmt, "bootstrap_key")
        val _columnIndexOfSourcePresent: Int = getColumnIndexOrThrow(_stmt, "source_present")
        val _columnIndexOfSourceSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "source_schema_version")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "source_sha256")
        val _columnIndexOfSourceRecordCount: Int = getColumnIndexOrThrow(_stmt, "source_record_count")
        val _columnIndexOfImportedRecordCount: Int = getColumnIndexOrThrow(_stmt, "imported_record_count")
        val _columnIndexOfRejectedRecordCount: Int = getColumnIndexOrThrow(_stmt, "rejected_record_count")
        val _columnIndexOfCompletedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "completed_at_epoch_ms")
        val _result: HistoryBootstrapReceiptRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpBootstrapKey: String
          _tmpBootstrapKey = _stmt.getText(_columnIndexOfBootstrapKey)
          val _tmpSourcePresent: Boolean
          val _tmp: Int
          // Read without an isNull check. A stored NULL would come back as 0 and therefore as
          // false.
          _tmp = _stmt.getLong(_columnIndexOfSourcePresent).toInt()
          _tmpSourcePresent = _tmp != 0
          val _tmpSourceSchemaVersion: Int?
          if (_stmt.isNull(_columnIndexOfSourceSchemaVersion)) {
            _tmpSourceSchemaVersion = null
          } else {
            _tmpSourceSchemaVersion = _stmt.getLong(_columnIndexOfSourceSchemaVersion).toInt()
          }
          val _tmpSourceSha256: String?
          if (_stmt.isNull(_columnIndexOfSourceSha256)) {
            _tmpSourceSha256 = null
          } else {
            _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          }
          val _tmpSourceRecordCount: Int
          _tmpSourceRecordCount = _stmt.getLong(_columnIndexOfSourceRecordCount).toInt()
          val _tmpImportedRecordCount: Int
          _tmpImportedRecordCount = _stmt.getLong(_columnIndexOfImportedRecordCount).toInt()
          val _tmpRejectedRecordCount: Int
          _tmpRejectedRecordCount = _stmt.getLong(_columnIndexOfRejectedRecordCount).toInt()
          val _tmpCompletedAtEpochMs: Long
          _tmpCompletedAtEpochMs = _stmt.getLong(_columnIndexOfCompletedAtEpochMs)
          _result = HistoryBootstrapReceiptRow(_tmpWorkspaceId,_tmpBootstrapKey,_tmpSourcePresent,_tmpSourceSchemaVersion,_tmpSourceSha256,_tmpSourceRecordCount,_tmpImportedRecordCount,_tmpRejectedRecordCount,_tmpCompletedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches on session_id only, so artifact rows with that session_id are removed whatever their
   * workspace. Returns how many rows were deleted.
   */
  internal override fun deleteArtifactRows(sessionId: String): Int {
    val _sql: String = "DELETE FROM meeting_artifacts WHERE session_id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
        // changes() reports the row count of the statement just stepped, so it must be read before
        // any other write runs on this connection.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of deleted meeting rows, which is 0 when no meeting matched the pair.
   * Artifact rows are left to deleteArtifactRows.
   */
  internal override fun deleteMeetingRow(workspaceId: String, sessionId: String): Int {
    val _sql: String = "\n        DELETE FROM meetings\n        WHERE workspace_id = ? AND session_id = ?\n        "
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set title change. The row is updated only if both metadata_version and
   * updated_at_epoch_ms still equal the expected values. For example, if the caller expects
   * version 3 at time 1000 but the row holds version 4, nothing changes and the result is 0. A
   * result of 1 means the write won.
   */
  internal override fun updateTitleCas(
    workspaceId: String,
    sessionId: String,
    title: String,
    nextMetadataVersion: Long,
    nextMetadataRevisionSha256: String,
    expectedMetadataVersion: Long,
    expectedUpdatedAtEpochMs: Long,
    newUpdatedAtEpochMs: Long,
  ): Int {
    val _sql: String = "\n        UPDATE meetings\n        SET title = ?,\n            metadata_version = ?,\n            metadata_revision_sha256 = ?,\n            updated_at_epoch_ms = ?\n        WHERE workspace_id = ?\n          AND session_id = ?\n          AND metadata_version = ?\n          AND updated_at_epoch_ms = ?\n        "
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The SQL order differs from the parameter order. Positions 1 to 4 are the new values,
        // with newUpdatedAtEpochMs at 4, and positions 5 to 8 are the match conditions.
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindLong(_argIndex, nextMetadataVersion)
        _argIndex = 3
        _stmt.bindText(_argIndex, nextMetadataRevisionSha256)
        _argIndex = 4
        _stmt.bindLong(_argIndex, newUpdatedAtEpochMs)
        _argIndex = 5
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 6
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 7
        _stmt.bindLong(_argIndex, expectedMetadataVersion)
        _argIndex = 8
        _stmt.bindLong(_argIndex, expectedUpdatedAtEpochMs)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set archive flag change with the same version and timestamp checks and the same
   * binding layout as updateTitleCas.
   */
  internal override fun updateArchivedCas(
    workspaceId: String,
    sessionId: String,
    archived: Boolean,
    nextMetadataVersion: Long,
    nextMetadataRevisionSha256: String,
    expectedMetadataVersion: Long,
    expectedUpdatedAtEpochMs: Long,
    newUpdatedAtEpochMs: Long,
  ): Int {
    // This also refuses meetings whose status is one of the four listed. Such a meeting returns 0,
    // exactly as a version or timestamp mismatch would.
    val _sql: String = "\n        UPDATE meetings\n        SET archived = ?,\n            metadata_version = ?,\n            metadata_revision_sha256 = ?,\n            updated_at_epoch_ms = ?\n        WHERE workspace_id = ?\n          AND session_id = ?\n          AND metadata_version = ?\n          AND updated_at_epoch_ms = ?\n          AND status NOT IN ('recording', 'paused', 'processing', 'recovery_needed')\n        "
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // The Boolean is converted to 1 or 0 before binding, matching how archived is stored
      // elsewhere.
      val _tmp: Int = if (archived) 1 else 0
      try {
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, nextMetadataVersion)
        _argIndex = 3
        _stmt.bindText(_argIndex, nextMetadataRevisionSha256)
        _argIndex = 4
        _stmt.bindLong(_argIndex, newUpdatedAtEpochMs)
        _argIndex = 5
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 6
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 7
        _stmt.bindLong(_argIndex, expectedMetadataVersion)
        _argIndex = 8
        _stmt.bindLong(_argIndex, expectedUpdatedAtEpochMs)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills the caller's lists, keyed by session_id, with matching meeting_artifacts rows through
   * one IN query. Maps larger than 999 keys are handled by recursive chunking. Rows are appended
   * in the order SQLite returns them.
   */
  private
      fun __fetchRelationshipmeetingArtifactsAsaiOginVoiceHistoryDbMeetingArtifactRow(_connection:
      SQLiteConnection, _map: ArrayMap<String, MutableList<MeetingArtifactRow>>) {
      val __mapKeySet: Set<String> = _map.keys
      // No keys means no meetings were read, so the method returns without preparing any query.
      if (__mapKeySet.isEmpty()) {
          return
      }
      // SQLite bounds the number of bound parameters, so maps above 999 keys are split into
      // chunks. Each chunk holds the same list objects, so the recursive calls fill the original
      // map's lists.
      if (_map.size > 999) {
          recursiveFetchArrayMap(_map, true) { _tmpMap ->
              __fetchRelationshipmeetingArtifactsAsaiOginVoiceHistoryDbMeetingArtifactRow(_connection,
                  _tmpMap)
          }
          return
      }
      val _stringBuilder: StringBuilder = StringBuilder()
      _stringBuilder.append("SELECT `session_id`,`kind`,`root`,`relative_path`,`byte_count`,`sha256` FROM `meeting_artifacts` WHERE `session_id` IN (")
      val _inputSize: Int = __mapKeySet.size
      // Writes one placeholder per key. For example, three keys produce "IN (?,?,?)".
      appendPlaceholders(_stringBuilder, _inputSize)
      _stringBuilder.append(")")
      val _sql: String = _stringBuilder.toString()
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // Keys are bound in key-set iteration order. Placeholder order does not affect an IN match.
      for (_item: String in __mapKeySet) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
      }
      try {
          val _itemKeyIndex: Int = getColumnIndex(_stmt, "session_id")
          // If the session_id column is missing, the method returns with the lists left unfilled,
          // and the finally block still closes the statement.
          if (_itemKeyIndex == -1) {
              return
          }
          // Fixed positions that follow the column order written into the SELECT above.
          val _columnIndexOfSessionId: Int = 0
          val _columnIndexOfKindWireName: Int = 1
          val _columnIndexOfRootWireName: Int = 2
          val _columnIndexOfRelativePath: Int = 3
          val _columnIndexOfByteCount: Int = 4
          val _columnIndexOfSha256: Int = 5
          while (_stmt.step()) {
              val _tmpKey: String
              _tmpKey = _stmt.getText(_itemKeyIndex)
              val _tmpRelation: MutableList<MeetingArtifactRow>? = _map[_tmpKey]
              // A row whose session_id is not a map key is skipped, so only requested sessions
              // collect artifacts.
              if (_tmpRelation != null) {
                  val _item_1: MeetingArtifactRow
                  val _tmpSessionId: String
                  _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
                  val _tmpKindWireName: String
                  _tmpKindWireName = _stmt.getText(_columnIndexOfKindWireName)
                  val _tmpRootWireName: String
                  _tmpRootWireName = _stmt.getText(_columnIndexOfRootWireName)
                  val _tmpRelativePath: String
                  _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
                  val _tmpByteCount: Long
                  _tmpByteCount = _stmt.getLong(_columnIndexOfByteCount)
                  val _tmpSha256: String
                  _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
                  _item_1 = MeetingArtifactRow(_tmpSessionId,_tmpKindWireName,_tmpRootWireName,_tmpRelativePath,_tmpByteCount,_tmpSha256)
                  _tmpRelation.add(_item_1)
              }
          }
      } finally {
          _stmt.close()
      }
  }

  public companion object {
    /**
     * Returns an empty list because no type converters are needed. Booleans and nullable values
     * are converted inline in the bind and read code.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
