/*
 * Maps a set of sync tables, and the shared meetings table, onto the abstract SyncRoomDao using
 * Room's blocking connection API. Inserts go through per-entity adapters that hold an INSERT
 * statement and a bind routine. Lookups prepare a SELECT, bind arguments, step once or loop, and
 * decode columns into row data classes. Conditional updates compare old values in their WHERE
 * clause and report how many rows changed, so callers can detect a lost race. Every public method
 * opens and closes its own connection scope through performBlocking. Only allocateDeviceSequence
 * groups several calls, running the inherited logic inside one write transaction.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Receives the RoomDatabase in its constructor and keeps one insert adapter per written entity.
 * The adapters hold only SQL text and bind logic, so one instance of each is reused for every
 * call. Each call receives its connection from performBlocking. Nothing else is cached between
 * calls, so the DAO holds no per-call state and each method stands on its own.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
internal class SyncRoomDao_Impl(
  __db: RoomDatabase,
) : SyncRoomDao() {
  /**
   * Every method passes this database to performBlocking, which supplies a connection for the
   * duration of one lambda and releases it afterwards. Statements prepared on that connection must
   * not outlive the lambda, which is why each method closes its statement in a finally block.
   */
  private val __db: RoomDatabase

  /**
   * Uses INSERT OR IGNORE, so inserting a cursor for a workspace that already has one leaves the
   * stored cursor untouched. The conditional update advanceFeedCursor is then the only path shown
   * here that changes it.
   */
  private val __insertAdapterOfSyncFeedCursorRow: EntityInsertAdapter<SyncFeedCursorRow>

  /**
   * This adapter and the noop receipt adapter below are the only two that use INSERT OR REPLACE.
   * Writing a receipt whose key already exists therefore overwrites the earlier receipt instead of
   * keeping it.
   */
  private val __insertAdapterOfSyncFeedBatchReceiptRow: EntityInsertAdapter<SyncFeedBatchReceiptRow>

  /**
   * Uses INSERT OR REPLACE, like the batch receipt adapter, so the newest noop receipt for a key
   * wins.
   */
  private val __insertAdapterOfSyncFeedNoopReceiptRow: EntityInsertAdapter<SyncFeedNoopReceiptRow>

  /**
   * Seeds the per-device counter row with INSERT OR IGNORE. An existing last_sequence is never
   * reset by a later seed; only advanceSequence moves it.
   */
  private val __insertAdapterOfSyncDeviceSequenceRow: EntityInsertAdapter<SyncDeviceSequenceRow>

  private val __insertAdapterOfMeetingMetadataRevisionRow:
      EntityInsertAdapter<MeetingMetadataRevisionRow>

  private val __insertAdapterOfSyncOperationRow: EntityInsertAdapter<SyncOperationRow>

  private val __insertAdapterOfSyncOutboxStateRow: EntityInsertAdapter<SyncOutboxStateRow>

  private val __insertAdapterOfSyncInboxOperationRow: EntityInsertAdapter<SyncInboxOperationRow>

  private val __insertAdapterOfSyncInboxStateRow: EntityInsertAdapter<SyncInboxStateRow>

  private val __insertAdapterOfSyncInboxReceiptRow: EntityInsertAdapter<SyncInboxReceiptRow>

  private
      val __insertAdapterOfSyncInboxMeetingMetadataRevisionRow:
      EntityInsertAdapter<SyncInboxMeetingMetadataRevisionRow>

  private
      val __insertAdapterOfSyncMeetingMetadataRevisionRow:
      EntityInsertAdapter<SyncMeetingMetadataRevisionRow>

  private val __insertAdapterOfSyncMeetingMetadataHeadRow:
      EntityInsertAdapter<SyncMeetingMetadataHeadRow>

  private val __insertAdapterOfSyncInboxApplyReceiptRow:
      EntityInsertAdapter<SyncInboxApplyReceiptRow>

  private val __insertAdapterOfSyncInboxConflictReceiptRow:
      EntityInsertAdapter<SyncInboxConflictReceiptRow>

  private val __insertAdapterOfSyncInboxConflictResolutionReceiptRow:
      EntityInsertAdapter<SyncInboxConflictResolutionReceiptRow>
  /**
   * Each adapter is stateless, so the order of these assignments does not matter. The database
   * reference must be set before any method runs, which Kotlin guarantees by running init during
   * construction.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfSyncFeedCursorRow = SyncFeedCursorRowInsertAdapter()
    this.__insertAdapterOfSyncFeedBatchReceiptRow = SyncFeedBatchReceiptRowInsertAdapter()
    this.__insertAdapterOfSyncFeedNoopReceiptRow = SyncFeedNoopReceiptRowInsertAdapter()
    this.__insertAdapterOfSyncDeviceSequenceRow = SyncDeviceSequenceRowInsertAdapter()
    this.__insertAdapterOfMeetingMetadataRevisionRow = MeetingMetadataRevisionRowInsertAdapter()
    this.__insertAdapterOfSyncOperationRow = SyncOperationRowInsertAdapter()
    this.__insertAdapterOfSyncOutboxStateRow = SyncOutboxStateRowInsertAdapter()
    this.__insertAdapterOfSyncInboxOperationRow = SyncInboxOperationRowInsertAdapter()
    this.__insertAdapterOfSyncInboxStateRow = SyncInboxStateRowInsertAdapter()
    this.__insertAdapterOfSyncInboxReceiptRow = SyncInboxReceiptRowInsertAdapter()
    this.__insertAdapterOfSyncInboxMeetingMetadataRevisionRow =
        SyncInboxMeetingMetadataRevisionRowInsertAdapter()
    this.__insertAdapterOfSyncMeetingMetadataRevisionRow =
        SyncMeetingMetadataRevisionRowInsertAdapter()
    this.__insertAdapterOfSyncMeetingMetadataHeadRow = SyncMeetingMetadataHeadRowInsertAdapter()
    this.__insertAdapterOfSyncInboxApplyReceiptRow = SyncInboxApplyReceiptRowInsertAdapter()
    this.__insertAdapterOfSyncInboxConflictReceiptRow = SyncInboxConflictReceiptRowInsertAdapter()
    this.__insertAdapterOfSyncInboxConflictResolutionReceiptRow =
        SyncInboxConflictResolutionReceiptRowInsertAdapter()
  }

  /**
   * Runs the insert on a writer connection inside a transaction (performBlocking with read-only
   * false and in-transaction true). Room's insertAndReturnId returns the new rowid, or -1 when
   * INSERT OR IGNORE skipped the row because a conflicting cursor already exists. A caller can use
   * -1 to tell that the stored cursor was kept.
   */
  public override fun insertFeedCursorIfAbsent(row: SyncFeedCursorRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncFeedCursorRow.insertAndReturnId(_connection, row)
      _result
    }
  }

  /**
   * Because the adapter uses INSERT OR REPLACE, this always writes the given receipt. A collision
   * on a unique key deletes the old row and inserts this one. The returned rowid belongs to the
   * new row, so a positive value does not mean the receipt was new.
   */
  public override fun insertFeedBatchReceipt(row: SyncFeedBatchReceiptRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncFeedBatchReceiptRow.insertAndReturnId(_connection,
          row)
      _result
    }
  }

  /**
   * Same replace semantics as insertFeedBatchReceipt: a receipt with an existing key overwrites
   * the stored one, and the call returns the rowid of the row just written.
   */
  public override fun insertFeedNoopReceipt(row: SyncFeedNoopReceiptRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncFeedNoopReceiptRow.insertAndReturnId(_connection,
          row)
      _result
    }
  }

  /**
   * Inserts the starting counter for a workspace and device pair only when none exists. The call
   * returns -1 when the row was already present, in which case its last_sequence keeps whatever
   * advanceSequence last stored.
   */
  public override fun insertSequenceIfAbsent(row: SyncDeviceSequenceRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncDeviceSequenceRow.insertAndReturnId(_connection, row)
      _result
    }
  }

  /**
   * Stores one metadata revision with INSERT OR IGNORE. Re-inserting a revision that collides with
   * an existing unique key is silently skipped and returns -1, so repeated writes of the same
   * revision leave the first copy in place.
   */
  public override fun insertRevision(row: MeetingMetadataRevisionRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfMeetingMetadataRevisionRow.insertAndReturnId(_connection,
          row)
      _result
    }
  }

  /**
   * Writes an operation row with INSERT OR IGNORE. A duplicate returns -1 and does not update any
   * column of the stored operation, including payload_json or operation_sha256.
   */
  public override fun insertOperation(row: SyncOperationRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncOperationRow.insertAndReturnId(_connection, row)
      _result
    }
  }

  /**
   * Creates the outbox state row for an operation. OR IGNORE means a second insert for the same
   * key keeps the existing status, attempt count and schedule; the returned -1 signals that case.
   */
  public override fun insertOutbox(row: SyncOutboxStateRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncOutboxStateRow.insertAndReturnId(_connection, row)
      _result
    }
  }

  /**
   * Records an operation received from elsewhere. The insert is skipped with a -1 result when a
   * conflicting row exists, so replaying the same incoming operation stores it once.
   */
  public override fun insertInboxOperation(row: SyncInboxOperationRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncInboxOperationRow.insertAndReturnId(_connection, row)
      _result
    }
  }

  /**
   * Creates the inbox status row. After this, status changes go through advanceInboxState, which
   * only moves a row whose current status matches the expected one; a repeated insert here cannot
   * reset it.
   */
  public override fun insertInboxState(row: SyncInboxStateRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncInboxStateRow.insertAndReturnId(_connection, row)
      _result
    }
  }

  /**
   * Writes a receipt row with INSERT OR IGNORE, so the first receipt for a key, including its
   * received_at_utc, is the one kept.
   */
  public override fun insertInboxReceipt(row: SyncInboxReceiptRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncInboxReceiptRow.insertAndReturnId(_connection, row)
      _result
    }
  }

  /**
   * Stores the revision data carried by an incoming operation. Duplicates are ignored and return
   * -1. listConflictProjectionsRaw later joins this table by workspace and operation id, so a
   * conflict receipt without a matching row here never appears in that listing.
   */
  public override fun insertInboxMeetingMetadataRevision(row: SyncInboxMeetingMetadataRevisionRow):
      Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncInboxMeetingMetadataRevisionRow.insertAndReturnId(_connection,
          row)
      _result
    }
  }

  /**
   * Inserts a revision into sync_meeting_metadata_revisions with OR IGNORE. Unlike the inbox
   * variant, base_revision_sha256 may be null here, and the adapter binds SQL NULL in that case.
   */
  public override fun insertSyncMeetingMetadataRevision(row: SyncMeetingMetadataRevisionRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncMeetingMetadataRevisionRow.insertAndReturnId(_connection,
          row)
      _result
    }
  }

  /**
   * Seeds the head row for a meeting. An existing head is left as is, and the call returns -1;
   * moving a head forward is done by advanceSyncMeetingMetadataHead with its four-value
   * comparison.
   */
  public override fun insertSyncMeetingMetadataHead(row: SyncMeetingMetadataHeadRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncMeetingMetadataHeadRow.insertAndReturnId(_connection,
          row)
      _result
    }
  }

  /**
   * Records that an incoming operation was applied. A second attempt with the same key is ignored
   * and returns -1, so the first recorded versions and applied_at_utc stay.
   */
  public override fun insertInboxApplyReceipt(row: SyncInboxApplyReceiptRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncInboxApplyReceiptRow.insertAndReturnId(_connection,
          row)
      _result
    }
  }

  /**
   * Stores a conflict receipt. Only receipts whose sync_inbox_state row has status 'conflict' are
   * returned by listConflictProjectionsRaw, so writing this receipt alone does not make it appear
   * there.
   */
  public override fun insertInboxConflictReceipt(row: SyncInboxConflictReceiptRow): Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncInboxConflictReceiptRow.insertAndReturnId(_connection,
          row)
      _result
    }
  }

  /**
   * Stores how a conflict was resolved, ignoring a duplicate for the same key with a -1 result.
   */
  public override fun insertInboxConflictResolutionReceipt(row: SyncInboxConflictResolutionReceiptRow):
      Long {
    return performBlocking(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfSyncInboxConflictResolutionReceiptRow.insertAndReturnId(_connection,
          row)
      _result
    }
  }

  // Runs the base implementation inside a single write transaction.
  public override fun allocateDeviceSequence(workspaceId: String, deviceId: String): Long =
      performBlocking(__db, false, true) { _connection ->
    super@SyncRoomDao_Impl.allocateDeviceSequence(workspaceId, deviceId)
  }

  /**
   * Reads the single cursor row for a workspace on a read-only connection with no transaction. It
   * returns null when the workspace has no cursor yet.
   */
  public override fun getFeedCursor(workspaceId: String): SyncFeedCursorRow? {
    val _sql: String = "SELECT * FROM sync_feed_cursors WHERE workspace_id=? LIMIT 1"
    // The two flags here are read-only true and in-transaction false. The SELECT therefore sees
    // committed data but is not isolated from a concurrent writer between separate DAO calls.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // The finally block closes the prepared statement on every path. Missing columns, decoding
      // errors and normal returns all release it before the connection goes back to Room.
      try {
        _stmt.bindText(_argIndex, workspaceId)
        // Column positions are looked up by name because the query uses SELECT *.
        // getColumnIndexOrThrow throws if a named column is absent from the result, so a schema
        // without one of these columns fails here rather than returning a row with shifted values.
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfCursorToken: Int = getColumnIndexOrThrow(_stmt, "cursor_token")
        val _columnIndexOfCursorSha256: Int = getColumnIndexOrThrow(_stmt, "cursor_sha256")
        val _columnIndexOfInitialCursorSha256: Int = getColumnIndexOrThrow(_stmt,
            "initial_cursor_sha256")
        val _columnIndexOfLastBatchSha256: Int = getColumnIndexOrThrow(_stmt, "last_batch_sha256")
        val _columnIndexOfLocalPosition: Int = getColumnIndexOrThrow(_stmt, "local_position")
        // step() returns true only when a row is available. With LIMIT 1 at most one row exists,
        // so a single step decides between building a row and returning null.
        val _result: SyncFeedCursorRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpCursorToken: String
          _tmpCursorToken = _stmt.getText(_columnIndexOfCursorToken)
          val _tmpCursorSha256: String
          _tmpCursorSha256 = _stmt.getText(_columnIndexOfCursorSha256)
          val _tmpInitialCursorSha256: String
          _tmpInitialCursorSha256 = _stmt.getText(_columnIndexOfInitialCursorSha256)
          // last_batch_sha256 is the only nullable column in this row. It is checked with isNull
          // before reading, so a NULL becomes Kotlin null instead of text.
          val _tmpLastBatchSha256: String?
          if (_stmt.isNull(_columnIndexOfLastBatchSha256)) {
            _tmpLastBatchSha256 = null
          } else {
            _tmpLastBatchSha256 = _stmt.getText(_columnIndexOfLastBatchSha256)
          }
          val _tmpLocalPosition: Long
          _tmpLocalPosition = _stmt.getLong(_columnIndexOfLocalPosition)
          _result =
              SyncFeedCursorRow(_tmpWorkspaceId,_tmpCursorToken,_tmpCursorSha256,_tmpInitialCursorSha256,_tmpLastBatchSha256,_tmpLocalPosition)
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
   * Looks up one batch receipt by workspace and batch hash, returning null when absent. Both
   * arguments are bound as text at positions 1 and 2, matching the two placeholders in order.
   */
  public override fun getFeedBatchReceipt(workspaceId: String, batchSha256: String):
      SyncFeedBatchReceiptRow? {
    val _sql: String = "SELECT * FROM sync_feed_batch_receipts WHERE workspace_id=? AND batch_sha256=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        // SQLite parameter positions are 1-based, while result column indices from
        // getColumnIndexOrThrow are 0-based. _argIndex tracks only the parameter side.
        _argIndex = 2
        _stmt.bindText(_argIndex, batchSha256)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfBatchSha256: Int = getColumnIndexOrThrow(_stmt, "batch_sha256")
        val _columnIndexOfCursorBeforeSha256: Int = getColumnIndexOrThrow(_stmt,
            "cursor_before_sha256")
        val _columnIndexOfCursorAfterSha256: Int = getColumnIndexOrThrow(_stmt,
            "cursor_after_sha256")
        val _columnIndexOfPreviousBatchSha256: Int = getColumnIndexOrThrow(_stmt,
            "previous_batch_sha256")
        val _columnIndexOfLocalPosition: Int = getColumnIndexOrThrow(_stmt, "local_position")
        val _columnIndexOfOperationCount: Int = getColumnIndexOrThrow(_stmt, "operation_count")
        val _columnIndexOfRevisionCount: Int = getColumnIndexOrThrow(_stmt, "revision_count")
        val _columnIndexOfHasMore: Int = getColumnIndexOrThrow(_stmt, "has_more")
        val _result: SyncFeedBatchReceiptRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpBatchSha256: String
          _tmpBatchSha256 = _stmt.getText(_columnIndexOfBatchSha256)
          val _tmpCursorBeforeSha256: String
          _tmpCursorBeforeSha256 = _stmt.getText(_columnIndexOfCursorBeforeSha256)
          val _tmpCursorAfterSha256: String
          _tmpCursorAfterSha256 = _stmt.getText(_columnIndexOfCursorAfterSha256)
          // previous_batch_sha256 may be NULL, for example when the receipt was inserted with a
          // null previousBatchSha256, and it maps back to null here.
          val _tmpPreviousBatchSha256: String?
          if (_stmt.isNull(_columnIndexOfPreviousBatchSha256)) {
            _tmpPreviousBatchSha256 = null
          } else {
            _tmpPreviousBatchSha256 = _stmt.getText(_columnIndexOfPreviousBatchSha256)
          }
          val _tmpLocalPosition: Long
          _tmpLocalPosition = _stmt.getLong(_columnIndexOfLocalPosition)
          val _tmpOperationCount: Int
          // Integer columns are read as Long and narrowed with toInt(). A stored value outside Int
          // range would wrap rather than fail.
          _tmpOperationCount = _stmt.getLong(_columnIndexOfOperationCount).toInt()
          val _tmpRevisionCount: Int
          _tmpRevisionCount = _stmt.getLong(_columnIndexOfRevisionCount).toInt()
          val _tmpHasMore: Boolean
          val _tmp: Int
          // has_more is stored as an integer; any nonzero value reads as true. For example 1 gives
          // true and 0 gives false, matching how the insert adapter writes 1 or 0.
          _tmp = _stmt.getLong(_columnIndexOfHasMore).toInt()
          _tmpHasMore = _tmp != 0
          _result =
              SyncFeedBatchReceiptRow(_tmpWorkspaceId,_tmpBatchSha256,_tmpCursorBeforeSha256,_tmpCursorAfterSha256,_tmpPreviousBatchSha256,_tmpLocalPosition,_tmpOperationCount,_tmpRevisionCount,_tmpHasMore)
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
   * Returns the noop receipt for a workspace and batch hash, or null. All three columns are
   * non-null text and are read without isNull checks.
   */
  public override fun getFeedNoopReceipt(workspaceId: String, batchSha256: String):
      SyncFeedNoopReceiptRow? {
    val _sql: String = "SELECT * FROM sync_feed_noop_receipts WHERE workspace_id=? AND batch_sha256=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, batchSha256)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfBatchSha256: Int = getColumnIndexOrThrow(_stmt, "batch_sha256")
        val _columnIndexOfCursorSha256: Int = getColumnIndexOrThrow(_stmt, "cursor_sha256")
        val _result: SyncFeedNoopReceiptRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpBatchSha256: String
          _tmpBatchSha256 = _stmt.getText(_columnIndexOfBatchSha256)
          val _tmpCursorSha256: String
          _tmpCursorSha256 = _stmt.getText(_columnIndexOfCursorSha256)
          _result = SyncFeedNoopReceiptRow(_tmpWorkspaceId,_tmpBatchSha256,_tmpCursorSha256)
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
   * Counts batch receipts in a workspace whose cursor_before_sha256 equals the given hash. For
   * example, two stored receipts that both started from the same cursor give 2.
   */
  public override fun countFeedReceiptsByBefore(workspaceId: String, cursorSha256: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM sync_feed_batch_receipts WHERE workspace_id=? AND cursor_before_sha256=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, cursorSha256)
        val _result: Int
        // COUNT(*) always yields exactly one row, so the else branch returning 0 is only a
        // fallback. The count is narrowed from Long to Int.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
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
   * Reads last_sequence for one workspace and device pair. It returns null both when no row exists
   * and when the column itself is NULL, so a caller cannot tell those two cases apart from the
   * result.
   */
  public override fun getLastSequence(workspaceId: String, deviceId: String): Long? {
    val _sql: String = "SELECT last_sequence FROM sync_device_sequences WHERE workspace_id=? AND device_id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, deviceId)
        val _result: Long?
        if (_stmt.step()) {
          // The query selects a single column, so index 0 is used directly instead of a name
          // lookup.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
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
   * Finds a revision by hash alone, across all workspaces. LIMIT 1 means that if several
   * workspaces hold the same hash, whichever row SQLite returns first is used.
   */
  public override fun getRevision(sha256: String): MeetingMetadataRevisionRow? {
    val _sql: String = "SELECT * FROM meeting_metadata_revisions WHERE revision_sha256=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sha256)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfMeetingId: Int = getColumnIndexOrThrow(_stmt, "meeting_id")
        val _columnIndexOfMetadataVersion: Int = getColumnIndexOrThrow(_stmt, "metadata_version")
        val _columnIndexOfRevisionSha256: Int = getColumnIndexOrThrow(_stmt, "revision_sha256")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "origin_device_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        // archived is stored as an integer and decoded as nonzero means true, the inverse of the 1
        // or 0 the revision insert adapter binds.
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: MeetingMetadataRevisionRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpMeetingId: String
          _tmpMeetingId = _stmt.getText(_columnIndexOfMeetingId)
          val _tmpMetadataVersion: Long
          _tmpMetadataVersion = _stmt.getLong(_columnIndexOfMetadataVersion)
          val _tmpRevisionSha256: String
          _tmpRevisionSha256 = _stmt.getText(_columnIndexOfRevisionSha256)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result =
              MeetingMetadataRevisionRow(_tmpWorkspaceId,_tmpMeetingId,_tmpMetadataVersion,_tmpRevisionSha256,_tmpOriginDeviceId,_tmpSessionId,_tmpTitle,_tmpArchived,_tmpUpdatedAtEpochMs)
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
   * Same lookup as getRevision, but the workspace_id condition restricts the match to one
   * workspace. A hash stored only under another workspace returns null.
   */
  public override fun getRevisionForWorkspace(workspaceId: String, sha256: String):
      MeetingMetadataRevisionRow? {
    val _sql: String = "SELECT * FROM meeting_metadata_revisions WHERE workspace_id=? AND revision_sha256=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sha256)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfMeetingId: Int = getColumnIndexOrThrow(_stmt, "meeting_id")
        val _columnIndexOfMetadataVersion: Int = getColumnIndexOrThrow(_stmt, "metadata_version")
        val _columnIndexOfRevisionSha256: Int = getColumnIndexOrThrow(_stmt, "revision_sha256")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "origin_device_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: MeetingMetadataRevisionRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpMeetingId: String
          _tmpMeetingId = _stmt.getText(_columnIndexOfMeetingId)
          val _tmpMetadataVersion: Long
          _tmpMetadataVersion = _stmt.getLong(_columnIndexOfMetadataVersion)
          val _tmpRevisionSha256: String
          _tmpRevisionSha256 = _stmt.getText(_columnIndexOfRevisionSha256)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result =
              MeetingMetadataRevisionRow(_tmpWorkspaceId,_tmpMeetingId,_tmpMetadataVersion,_tmpRevisionSha256,_tmpOriginDeviceId,_tmpSessionId,_tmpTitle,_tmpArchived,_tmpUpdatedAtEpochMs)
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
   * Lists revisions of one meeting newest first by metadata_version. For example, versions 1 to 5
   * stored with limit 2 yield versions 5 and 4. An empty list means no matching rows.
   */
  internal override fun listRevisionsRaw(
    workspaceId: String,
    meetingId: String,
    limit: Int,
  ): List<MeetingMetadataRevisionRow> {
    val _sql: String = "SELECT * FROM meeting_metadata_revisions WHERE workspace_id=? AND meeting_id=? ORDER BY metadata_version DESC LIMIT ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, meetingId)
        _argIndex = 3
        // limit is bound as a SQL parameter. A limit of 0 returns an empty list, and SQLite treats
        // a negative LIMIT as no upper bound, so -1 returns every revision of the meeting.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfMeetingId: Int = getColumnIndexOrThrow(_stmt, "meeting_id")
        val _columnIndexOfMetadataVersion: Int = getColumnIndexOrThrow(_stmt, "metadata_version")
        val _columnIndexOfRevisionSha256: Int = getColumnIndexOrThrow(_stmt, "revision_sha256")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "origin_device_id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        // The list is filled in the order the statement yields rows, which is the ORDER BY order
        // of the query. Callers can rely on it being sorted by metadata_version descending.
        val _result: MutableList<MeetingMetadataRevisionRow> = mutableListOf()
        // Each step() advances to the next row, and the loop ends when step() returns false.
        // Column indices found before the loop stay valid for every row of the same statement.
        while (_stmt.step()) {
          val _item: MeetingMetadataRevisionRow
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpMeetingId: String
          _tmpMeetingId = _stmt.getText(_columnIndexOfMeetingId)
          val _tmpMetadataVersion: Long
          _tmpMetadataVersion = _stmt.getLong(_columnIndexOfMetadataVersion)
          val _tmpRevisionSha256: String
          _tmpRevisionSha256 = _stmt.getText(_columnIndexOfRevisionSha256)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item =
              MeetingMetadataRevisionRow(_tmpWorkspaceId,_tmpMeetingId,_tmpMetadataVersion,_tmpRevisionSha256,_tmpOriginDeviceId,_tmpSessionId,_tmpTitle,_tmpArchived,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches an operation by id without checking its workspace. getOperationForWorkspace is the
   * scoped variant when the workspace must match.
   */
  public override fun getOperation(operationId: String): SyncOperationRow? {
    val _sql: String = "SELECT * FROM sync_operations WHERE operation_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfOriginWorkspaceId: Int = getColumnIndexOrThrow(_stmt,
            "origin_workspace_id")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "origin_device_id")
        val _columnIndexOfDeviceSequence: Int = getColumnIndexOrThrow(_stmt, "device_sequence")
        val _columnIndexOfEntityKind: Int = getColumnIndexOrThrow(_stmt, "entity_kind")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
        val _columnIndexOfBaseVersion: Int = getColumnIndexOrThrow(_stmt, "base_version")
        val _columnIndexOfResultVersion: Int = getColumnIndexOrThrow(_stmt, "result_version")
        val _columnIndexOfOccurredAtUtc: Int = getColumnIndexOrThrow(_stmt, "occurred_at_utc")
        val _columnIndexOfTombstone: Int = getColumnIndexOrThrow(_stmt, "tombstone")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfPayloadSha256: Int = getColumnIndexOrThrow(_stmt, "payload_sha256")
        val _columnIndexOfOperationSha256: Int = getColumnIndexOrThrow(_stmt, "operation_sha256")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _result: SyncOperationRow?
        if (_stmt.step()) {
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpOriginWorkspaceId: String
          _tmpOriginWorkspaceId = _stmt.getText(_columnIndexOfOriginWorkspaceId)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpDeviceSequence: Long
          _tmpDeviceSequence = _stmt.getLong(_columnIndexOfDeviceSequence)
          val _tmpEntityKind: String
          _tmpEntityKind = _stmt.getText(_columnIndexOfEntityKind)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpBaseVersion: Long
          _tmpBaseVersion = _stmt.getLong(_columnIndexOfBaseVersion)
          val _tmpResultVersion: Long
          _tmpResultVersion = _stmt.getLong(_columnIndexOfResultVersion)
          val _tmpOccurredAtUtc: String
          _tmpOccurredAtUtc = _stmt.getText(_columnIndexOfOccurredAtUtc)
          val _tmpTombstone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTombstone).toInt()
          _tmpTombstone = _tmp != 0
          // payload_json is nullable, so an operation stored with a null payload reads back as
          // null. payload_sha256 is still read as non-null text.
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          }
          val _tmpPayloadSha256: String
          _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256)
          val _tmpOperationSha256: String
          _tmpOperationSha256 = _stmt.getText(_columnIndexOfOperationSha256)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSchemaVersion: Int
          // schema_version is narrowed from the stored Long to Int, like the other Int fields.
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          _result =
              SyncOperationRow(_tmpOperationId,_tmpOriginWorkspaceId,_tmpOriginDeviceId,_tmpDeviceSequence,_tmpEntityKind,_tmpEntityId,_tmpBaseVersion,_tmpResultVersion,_tmpOccurredAtUtc,_tmpTombstone,_tmpPayloadJson,_tmpPayloadSha256,_tmpOperationSha256,_tmpKind,_tmpSchemaVersion)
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
   * Requires both origin_workspace_id and operation_id to match. An operation that exists under
   * another workspace yields null here while getOperation would return it.
   */
  public override fun getOperationForWorkspace(workspaceId: String, operationId: String):
      SyncOperationRow? {
    val _sql: String = "SELECT * FROM sync_operations WHERE origin_workspace_id=? AND operation_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfOriginWorkspaceId: Int = getColumnIndexOrThrow(_stmt,
            "origin_workspace_id")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "origin_device_id")
        val _columnIndexOfDeviceSequence: Int = getColumnIndexOrThrow(_stmt, "device_sequence")
        val _columnIndexOfEntityKind: Int = getColumnIndexOrThrow(_stmt, "entity_kind")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
        val _columnIndexOfBaseVersion: Int = getColumnIndexOrThrow(_stmt, "base_version")
        val _columnIndexOfResultVersion: Int = getColumnIndexOrThrow(_stmt, "result_version")
        val _columnIndexOfOccurredAtUtc: Int = getColumnIndexOrThrow(_stmt, "occurred_at_utc")
        val _columnIndexOfTombstone: Int = getColumnIndexOrThrow(_stmt, "tombstone")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfPayloadSha256: Int = getColumnIndexOrThrow(_stmt, "payload_sha256")
        val _columnIndexOfOperationSha256: Int = getColumnIndexOrThrow(_stmt, "operation_sha256")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _result: SyncOperationRow?
        if (_stmt.step()) {
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpOriginWorkspaceId: String
          _tmpOriginWorkspaceId = _stmt.getText(_columnIndexOfOriginWorkspaceId)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpDeviceSequence: Long
          _tmpDeviceSequence = _stmt.getLong(_columnIndexOfDeviceSequence)
          val _tmpEntityKind: String
          _tmpEntityKind = _stmt.getText(_columnIndexOfEntityKind)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpBaseVersion: Long
          _tmpBaseVersion = _stmt.getLong(_columnIndexOfBaseVersion)
          val _tmpResultVersion: Long
          _tmpResultVersion = _stmt.getLong(_columnIndexOfResultVersion)
          val _tmpOccurredAtUtc: String
          _tmpOccurredAtUtc = _stmt.getText(_columnIndexOfOccurredAtUtc)
          val _tmpTombstone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTombstone).toInt()
          _tmpTombstone = _tmp != 0
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          }
          val _tmpPayloadSha256: String
          _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256)
          val _tmpOperationSha256: String
          _tmpOperationSha256 = _stmt.getText(_columnIndexOfOperationSha256)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          _result =
              SyncOperationRow(_tmpOperationId,_tmpOriginWorkspaceId,_tmpOriginDeviceId,_tmpDeviceSequence,_tmpEntityKind,_tmpEntityId,_tmpBaseVersion,_tmpResultVersion,_tmpOccurredAtUtc,_tmpTombstone,_tmpPayloadJson,_tmpPayloadSha256,_tmpOperationSha256,_tmpKind,_tmpSchemaVersion)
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
   * Pages through one device's operations in a workspace by device_sequence, strictly after
   * afterSequence and in ascending order. For example, with sequences 3 to 9 stored, afterSequence
   * 5 and limit 3 return 6, 7 and 8. Passing 8 as afterSequence for the next call returns 9.
   */
  internal override fun listOperationsRaw(
    workspaceId: String,
    deviceId: String,
    afterSequence: Long,
    limit: Int,
  ): List<SyncOperationRow> {
    val _sql: String = "SELECT * FROM sync_operations WHERE origin_workspace_id=? AND origin_device_id=? AND device_sequence>? ORDER BY device_sequence ASC LIMIT ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, deviceId)
        _argIndex = 3
        // The comparison is strict (device_sequence > ?), so the row equal to afterSequence is
        // excluded. This is what lets the last returned sequence be passed straight into the next
        // page request.
        _stmt.bindLong(_argIndex, afterSequence)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfOriginWorkspaceId: Int = getColumnIndexOrThrow(_stmt,
            "origin_workspace_id")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "origin_device_id")
        val _columnIndexOfDeviceSequence: Int = getColumnIndexOrThrow(_stmt, "device_sequence")
        val _columnIndexOfEntityKind: Int = getColumnIndexOrThrow(_stmt, "entity_kind")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
        val _columnIndexOfBaseVersion: Int = getColumnIndexOrThrow(_stmt, "base_version")
        val _columnIndexOfResultVersion: Int = getColumnIndexOrThrow(_stmt, "result_version")
        val _columnIndexOfOccurredAtUtc: Int = getColumnIndexOrThrow(_stmt, "occurred_at_utc")
        val _columnIndexOfTombstone: Int = getColumnIndexOrThrow(_stmt, "tombstone")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfPayloadSha256: Int = getColumnIndexOrThrow(_stmt, "payload_sha256")
        val _columnIndexOfOperationSha256: Int = getColumnIndexOrThrow(_stmt, "operation_sha256")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _result: MutableList<SyncOperationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncOperationRow
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpOriginWorkspaceId: String
          _tmpOriginWorkspaceId = _stmt.getText(_columnIndexOfOriginWorkspaceId)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpDeviceSequence: Long
          _tmpDeviceSequence = _stmt.getLong(_columnIndexOfDeviceSequence)
          val _tmpEntityKind: String
          _tmpEntityKind = _stmt.getText(_columnIndexOfEntityKind)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpBaseVersion: Long
          _tmpBaseVersion = _stmt.getLong(_columnIndexOfBaseVersion)
          val _tmpResultVersion: Long
          _tmpResultVersion = _stmt.getLong(_columnIndexOfResultVersion)
          val _tmpOccurredAtUtc: String
          _tmpOccurredAtUtc = _stmt.getText(_columnIndexOfOccurredAtUtc)
          val _tmpTombstone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTombstone).toInt()
          _tmpTombstone = _tmp != 0
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          }
          val _tmpPayloadSha256: String
          _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256)
          val _tmpOperationSha256: String
          _tmpOperationSha256 = _stmt.getText(_columnIndexOfOperationSha256)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          _item =
              SyncOperationRow(_tmpOperationId,_tmpOriginWorkspaceId,_tmpOriginDeviceId,_tmpDeviceSequence,_tmpEntityKind,_tmpEntityId,_tmpBaseVersion,_tmpResultVersion,_tmpOccurredAtUtc,_tmpTombstone,_tmpPayloadJson,_tmpPayloadSha256,_tmpOperationSha256,_tmpKind,_tmpSchemaVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the outbox state for an operation id with no workspace check. getOutboxForWorkspace adds
   * that check through a join.
   */
  public override fun getOutbox(operationId: String): SyncOutboxStateRow? {
    val _sql: String = "SELECT * FROM sync_outbox_state WHERE operation_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "next_attempt_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _columnIndexOfTerminalReason: Int = getColumnIndexOrThrow(_stmt, "terminal_reason")
        val _result: SyncOutboxStateRow?
        if (_stmt.step()) {
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMs: Long
          _tmpNextAttemptAtEpochMs = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          // terminal_reason is nullable and stays null unless a reason was stored.
          val _tmpTerminalReason: String?
          if (_stmt.isNull(_columnIndexOfTerminalReason)) {
            _tmpTerminalReason = null
          } else {
            _tmpTerminalReason = _stmt.getText(_columnIndexOfTerminalReason)
          }
          _result =
              SyncOutboxStateRow(_tmpOperationId,_tmpStatus,_tmpAttemptCount,_tmpNextAttemptAtEpochMs,_tmpUpdatedAtEpochMs,_tmpTerminalReason)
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
   * Looks up an incoming operation by origin_workspace_id and operation_id. The column order in
   * this table starts with origin_workspace_id, unlike sync_operations, but columns are matched by
   * name so the order does not affect decoding.
   */
  public override fun getInboxOperation(workspaceId: String, operationId: String):
      SyncInboxOperationRow? {
    val _sql: String = "SELECT * FROM sync_inbox_operations WHERE origin_workspace_id=? AND operation_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfOriginWorkspaceId: Int = getColumnIndexOrThrow(_stmt,
            "origin_workspace_id")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfOriginDeviceId: Int = getColumnIndexOrThrow(_stmt, "origin_device_id")
        val _columnIndexOfDeviceSequence: Int = getColumnIndexOrThrow(_stmt, "device_sequence")
        val _columnIndexOfEntityKind: Int = getColumnIndexOrThrow(_stmt, "entity_kind")
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
        val _columnIndexOfBaseVersion: Int = getColumnIndexOrThrow(_stmt, "base_version")
        val _columnIndexOfResultVersion: Int = getColumnIndexOrThrow(_stmt, "result_version")
        val _columnIndexOfOccurredAtUtc: Int = getColumnIndexOrThrow(_stmt, "occurred_at_utc")
        val _columnIndexOfTombstone: Int = getColumnIndexOrThrow(_stmt, "tombstone")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfPayloadSha256: Int = getColumnIndexOrThrow(_stmt, "payload_sha256")
        val _columnIndexOfOperationSha256: Int = getColumnIndexOrThrow(_stmt, "operation_sha256")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _result: SyncInboxOperationRow?
        if (_stmt.step()) {
          val _tmpOriginWorkspaceId: String
          _tmpOriginWorkspaceId = _stmt.getText(_columnIndexOfOriginWorkspaceId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpOriginDeviceId: String
          _tmpOriginDeviceId = _stmt.getText(_columnIndexOfOriginDeviceId)
          val _tmpDeviceSequence: Long
          _tmpDeviceSequence = _stmt.getLong(_columnIndexOfDeviceSequence)
          val _tmpEntityKind: String
          _tmpEntityKind = _stmt.getText(_columnIndexOfEntityKind)
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpBaseVersion: Long
          _tmpBaseVersion = _stmt.getLong(_columnIndexOfBaseVersion)
          val _tmpResultVersion: Long
          _tmpResultVersion = _stmt.getLong(_columnIndexOfResultVersion)
          val _tmpOccurredAtUtc: String
          _tmpOccurredAtUtc = _stmt.getText(_columnIndexOfOccurredAtUtc)
          val _tmpTombstone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfTombstone).toInt()
          _tmpTombstone = _tmp != 0
          val _tmpPayloadJson: String?
          if (_stmt.isNull(_columnIndexOfPayloadJson)) {
            _tmpPayloadJson = null
          } else {
            _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          }
          val _tmpPayloadSha256: String
          _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256)
          val _tmpOperationSha256: String
          _tmpOperationSha256 = _stmt.getText(_columnIndexOfOperationSha256)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          _result =
              SyncInboxOperationRow(_tmpOriginWorkspaceId,_tmpOperationId,_tmpOriginDeviceId,_tmpDeviceSequence,_tmpEntityKind,_tmpEntityId,_tmpBaseVersion,_tmpResultVersion,_tmpOccurredAtUtc,_tmpTombstone,_tmpPayloadJson,_tmpPayloadSha256,_tmpOperationSha256,_tmpKind,_tmpSchemaVersion)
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
   * Returns the inbox status row for a workspace and operation. The status text read here is the
   * value that advanceInboxState compares against expectedStatus.
   */
  public override fun getInboxState(workspaceId: String, operationId: String): SyncInboxStateRow? {
    val _sql: String = "SELECT * FROM sync_inbox_state WHERE workspace_id=? AND operation_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTerminalReason: Int = getColumnIndexOrThrow(_stmt, "terminal_reason")
        val _result: SyncInboxStateRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTerminalReason: String?
          if (_stmt.isNull(_columnIndexOfTerminalReason)) {
            _tmpTerminalReason = null
          } else {
            _tmpTerminalReason = _stmt.getText(_columnIndexOfTerminalReason)
          }
          _result = SyncInboxStateRow(_tmpWorkspaceId,_tmpOperationId,_tmpStatus,_tmpTerminalReason)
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
   * Returns the stored receipt for an incoming operation, or null. Its operation_sha256 and
   * received_at_utc are those of the first receipt written, because inserts ignore duplicates.
   */
  public override fun getInboxReceipt(workspaceId: String, operationId: String):
      SyncInboxReceiptRow? {
    val _sql: String = "SELECT * FROM sync_inbox_receipts WHERE workspace_id=? AND operation_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfOperationSha256: Int = getColumnIndexOrThrow(_stmt, "operation_sha256")
        val _columnIndexOfReceivedAtUtc: Int = getColumnIndexOrThrow(_stmt, "received_at_utc")
        val _result: SyncInboxReceiptRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpOperationSha256: String
          _tmpOperationSha256 = _stmt.getText(_columnIndexOfOperationSha256)
          val _tmpReceivedAtUtc: String
          _tmpReceivedAtUtc = _stmt.getText(_columnIndexOfReceivedAtUtc)
          _result =
              SyncInboxReceiptRow(_tmpWorkspaceId,_tmpOperationId,_tmpOperationSha256,_tmpReceivedAtUtc)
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
   * Reads the revision data stored with an incoming operation, keyed by workspace and operation
   * id. Each operation maps to at most one row here.
   */
  public override fun getInboxMeetingMetadataRevision(workspaceId: String, operationId: String):
      SyncInboxMeetingMetadataRevisionRow? {
    val _sql: String = "SELECT * FROM sync_inbox_meeting_metadata_revisions WHERE workspace_id=? AND operation_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfMeetingId: Int = getColumnIndexOrThrow(_stmt, "meeting_id")
        val _columnIndexOfMetadataVersion: Int = getColumnIndexOrThrow(_stmt, "metadata_version")
        val _columnIndexOfRevisionSha256: Int = getColumnIndexOrThrow(_stmt, "revision_sha256")
        val _columnIndexOfBaseRevisionSha256: Int = getColumnIndexOrThrow(_stmt,
            "base_revision_sha256")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfCanonicalJson: Int = getColumnIndexOrThrow(_stmt, "canonical_json")
        val _result: SyncInboxMeetingMetadataRevisionRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpMeetingId: String
          _tmpMeetingId = _stmt.getText(_columnIndexOfMeetingId)
          val _tmpMetadataVersion: Long
          _tmpMetadataVersion = _stmt.getLong(_columnIndexOfMetadataVersion)
          val _tmpRevisionSha256: String
          _tmpRevisionSha256 = _stmt.getText(_columnIndexOfRevisionSha256)
          val _tmpBaseRevisionSha256: String
          // base_revision_sha256 is read with getText and no null check in this table, matching
          // its insert adapter, which binds it as non-null text.
          _tmpBaseRevisionSha256 = _stmt.getText(_columnIndexOfBaseRevisionSha256)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpCanonicalJson: String
          _tmpCanonicalJson = _stmt.getText(_columnIndexOfCanonicalJson)
          _result =
              SyncInboxMeetingMetadataRevisionRow(_tmpWorkspaceId,_tmpOperationId,_tmpMeetingId,_tmpMetadataVersion,_tmpRevisionSha256,_tmpBaseRevisionSha256,_tmpTitle,_tmpArchived,_tmpCanonicalJson)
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
   * Looks up a revision in sync_meeting_metadata_revisions by workspace and revision hash,
   * returning null when the workspace has no such revision.
   */
  public override
      fun getSyncMeetingMetadataRevision(workspaceId: String, revisionSha256: String):
      SyncMeetingMetadataRevisionRow? {
    val _sql: String = "SELECT * FROM sync_meeting_metadata_revisions WHERE workspace_id=? AND revision_sha256=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, revisionSha256)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfRevisionSha256: Int = getColumnIndexOrThrow(_stmt, "revision_sha256")
        val _columnIndexOfMeetingId: Int = getColumnIndexOrThrow(_stmt, "meeting_id")
        val _columnIndexOfMetadataVersion: Int = getColumnIndexOrThrow(_stmt, "metadata_version")
        val _columnIndexOfBaseRevisionSha256: Int = getColumnIndexOrThrow(_stmt,
            "base_revision_sha256")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfCanonicalJson: Int = getColumnIndexOrThrow(_stmt, "canonical_json")
        val _result: SyncMeetingMetadataRevisionRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpRevisionSha256: String
          _tmpRevisionSha256 = _stmt.getText(_columnIndexOfRevisionSha256)
          val _tmpMeetingId: String
          _tmpMeetingId = _stmt.getText(_columnIndexOfMeetingId)
          val _tmpMetadataVersion: Long
          _tmpMetadataVersion = _stmt.getLong(_columnIndexOfMetadataVersion)
          // Here base_revision_sha256 is nullable and checked with isNull, unlike the inbox
          // revision table. A revision stored with a null base reads back as null.
          val _tmpBaseRevisionSha256: String?
          if (_stmt.isNull(_columnIndexOfBaseRevisionSha256)) {
            _tmpBaseRevisionSha256 = null
          } else {
            _tmpBaseRevisionSha256 = _stmt.getText(_columnIndexOfBaseRevisionSha256)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpCanonicalJson: String
          _tmpCanonicalJson = _stmt.getText(_columnIndexOfCanonicalJson)
          _result =
              SyncMeetingMetadataRevisionRow(_tmpWorkspaceId,_tmpRevisionSha256,_tmpMeetingId,_tmpMetadataVersion,_tmpBaseRevisionSha256,_tmpTitle,_tmpArchived,_tmpCanonicalJson)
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
   * Returns the head row for one meeting in a workspace. Its four version and hash values are
   * exactly the expected values a caller passes to advanceSyncMeetingMetadataHead.
   */
  public override fun getSyncMeetingMetadataHead(workspaceId: String, meetingId: String):
      SyncMeetingMetadataHeadRow? {
    val _sql: String = "SELECT * FROM sync_meeting_metadata_heads WHERE workspace_id=? AND meeting_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, meetingId)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfMeetingId: Int = getColumnIndexOrThrow(_stmt, "meeting_id")
        val _columnIndexOfSyncVersion: Int = getColumnIndexOrThrow(_stmt, "sync_version")
        val _columnIndexOfRevisionSha256: Int = getColumnIndexOrThrow(_stmt, "revision_sha256")
        val _columnIndexOfProjectionVersion: Int = getColumnIndexOrThrow(_stmt,
            "projection_version")
        val _columnIndexOfProjectionRevisionSha256: Int = getColumnIndexOrThrow(_stmt,
            "projection_revision_sha256")
        val _result: SyncMeetingMetadataHeadRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpMeetingId: String
          _tmpMeetingId = _stmt.getText(_columnIndexOfMeetingId)
          val _tmpSyncVersion: Long
          _tmpSyncVersion = _stmt.getLong(_columnIndexOfSyncVersion)
          val _tmpRevisionSha256: String
          _tmpRevisionSha256 = _stmt.getText(_columnIndexOfRevisionSha256)
          val _tmpProjectionVersion: Long
          _tmpProjectionVersion = _stmt.getLong(_columnIndexOfProjectionVersion)
          val _tmpProjectionRevisionSha256: String
          _tmpProjectionRevisionSha256 = _stmt.getText(_columnIndexOfProjectionRevisionSha256)
          _result =
              SyncMeetingMetadataHeadRow(_tmpWorkspaceId,_tmpMeetingId,_tmpSyncVersion,_tmpRevisionSha256,_tmpProjectionVersion,_tmpProjectionRevisionSha256)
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
   * Returns the apply receipt for an incoming operation, or null. All its columns are non-null, so
   * no isNull checks are needed.
   */
  public override fun getInboxApplyReceipt(workspaceId: String, operationId: String):
      SyncInboxApplyReceiptRow? {
    val _sql: String = "SELECT * FROM sync_inbox_apply_receipts WHERE workspace_id=? AND operation_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfOperationSha256: Int = getColumnIndexOrThrow(_stmt, "operation_sha256")
        val _columnIndexOfRevisionSha256: Int = getColumnIndexOrThrow(_stmt, "revision_sha256")
        val _columnIndexOfBaseVersion: Int = getColumnIndexOrThrow(_stmt, "base_version")
        val _columnIndexOfResultVersion: Int = getColumnIndexOrThrow(_stmt, "result_version")
        val _columnIndexOfProjectionVersion: Int = getColumnIndexOrThrow(_stmt,
            "projection_version")
        val _columnIndexOfProjectionRevisionSha256: Int = getColumnIndexOrThrow(_stmt,
            "projection_revision_sha256")
        val _columnIndexOfAppliedAtUtc: Int = getColumnIndexOrThrow(_stmt, "applied_at_utc")
        val _result: SyncInboxApplyReceiptRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpOperationSha256: String
          _tmpOperationSha256 = _stmt.getText(_columnIndexOfOperationSha256)
          val _tmpRevisionSha256: String
          _tmpRevisionSha256 = _stmt.getText(_columnIndexOfRevisionSha256)
          val _tmpBaseVersion: Long
          _tmpBaseVersion = _stmt.getLong(_columnIndexOfBaseVersion)
          val _tmpResultVersion: Long
          _tmpResultVersion = _stmt.getLong(_columnIndexOfResultVersion)
          val _tmpProjectionVersion: Long
          _tmpProjectionVersion = _stmt.getLong(_columnIndexOfProjectionVersion)
          val _tmpProjectionRevisionSha256: String
          _tmpProjectionRevisionSha256 = _stmt.getText(_columnIndexOfProjectionRevisionSha256)
          val _tmpAppliedAtUtc: String
          _tmpAppliedAtUtc = _stmt.getText(_columnIndexOfAppliedAtUtc)
          _result =
              SyncInboxApplyReceiptRow(_tmpWorkspaceId,_tmpOperationId,_tmpOperationSha256,_tmpRevisionSha256,_tmpBaseVersion,_tmpResultVersion,_tmpProjectionVersion,_tmpProjectionRevisionSha256,_tmpAppliedAtUtc)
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
   * Returns the conflict receipt for an incoming operation. Several local and observed fields are
   * nullable and come back as null when nothing was stored for them.
   */
  public override fun getInboxConflictReceipt(workspaceId: String, operationId: String):
      SyncInboxConflictReceiptRow? {
    val _sql: String = "SELECT * FROM sync_inbox_conflict_receipts WHERE workspace_id=? AND operation_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfOperationSha256: Int = getColumnIndexOrThrow(_stmt, "operation_sha256")
        val _columnIndexOfIncomingRevisionSha256: Int = getColumnIndexOrThrow(_stmt,
            "incoming_revision_sha256")
        val _columnIndexOfIncomingBaseVersion: Int = getColumnIndexOrThrow(_stmt,
            "incoming_base_version")
        val _columnIndexOfIncomingResultVersion: Int = getColumnIndexOrThrow(_stmt,
            "incoming_result_version")
        val _columnIndexOfLocalVersion: Int = getColumnIndexOrThrow(_stmt, "local_version")
        val _columnIndexOfLocalRevisionSha256: Int = getColumnIndexOrThrow(_stmt,
            "local_revision_sha256")
        val _columnIndexOfRecordedAtUtc: Int = getColumnIndexOrThrow(_stmt, "recorded_at_utc")
        val _columnIndexOfObservedMeetingStatus: Int = getColumnIndexOrThrow(_stmt,
            "observed_meeting_status")
        val _columnIndexOfObservedProjectionVersion: Int = getColumnIndexOrThrow(_stmt,
            "observed_projection_version")
        val _columnIndexOfObservedProjectionRevisionSha256: Int = getColumnIndexOrThrow(_stmt,
            "observed_projection_revision_sha256")
        val _result: SyncInboxConflictReceiptRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpOperationSha256: String
          _tmpOperationSha256 = _stmt.getText(_columnIndexOfOperationSha256)
          val _tmpIncomingRevisionSha256: String
          _tmpIncomingRevisionSha256 = _stmt.getText(_columnIndexOfIncomingRevisionSha256)
          val _tmpIncomingBaseVersion: Long
          _tmpIncomingBaseVersion = _stmt.getLong(_columnIndexOfIncomingBaseVersion)
          val _tmpIncomingResultVersion: Long
          _tmpIncomingResultVersion = _stmt.getLong(_columnIndexOfIncomingResultVersion)
          // local_version and local_revision_sha256 are nullable, for example when the receipt was
          // recorded with no local values. Each is checked separately, so either may be null
          // without the other.
          val _tmpLocalVersion: Long?
          if (_stmt.isNull(_columnIndexOfLocalVersion)) {
            _tmpLocalVersion = null
          } else {
            _tmpLocalVersion = _stmt.getLong(_columnIndexOfLocalVersion)
          }
          val _tmpLocalRevisionSha256: String?
          if (_stmt.isNull(_columnIndexOfLocalRevisionSha256)) {
            _tmpLocalRevisionSha256 = null
          } else {
            _tmpLocalRevisionSha256 = _stmt.getText(_columnIndexOfLocalRevisionSha256)
          }
          val _tmpRecordedAtUtc: String
          _tmpRecordedAtUtc = _stmt.getText(_columnIndexOfRecordedAtUtc)
          // The three observed_* columns are each optional and decoded with their own isNull
          // check.
          val _tmpObservedMeetingStatus: String?
          if (_stmt.isNull(_columnIndexOfObservedMeetingStatus)) {
            _tmpObservedMeetingStatus = null
          } else {
            _tmpObservedMeetingStatus = _stmt.getText(_columnIndexOfObservedMeetingStatus)
          }
          val _tmpObservedProjectionVersion: Long?
          if (_stmt.isNull(_columnIndexOfObservedProjectionVersion)) {
            _tmpObservedProjectionVersion = null
          } else {
            _tmpObservedProjectionVersion = _stmt.getLong(_columnIndexOfObservedProjectionVersion)
          }
          val _tmpObservedProjectionRevisionSha256: String?
          if (_stmt.isNull(_columnIndexOfObservedProjectionRevisionSha256)) {
            _tmpObservedProjectionRevisionSha256 = null
          } else {
            _tmpObservedProjectionRevisionSha256 =
                _stmt.getText(_columnIndexOfObservedProjectionRevisionSha256)
          }
          _result =
              SyncInboxConflictReceiptRow(_tmpWorkspaceId,_tmpOperationId,_tmpReason,_tmpOperationSha256,_tmpIncomingRevisionSha256,_tmpIncomingBaseVersion,_tmpIncomingResultVersion,_tmpLocalVersion,_tmpLocalRevisionSha256,_tmpRecordedAtUtc,_tmpObservedMeetingStatus,_tmpObservedProjectionVersion,_tmpObservedProjectionRevisionSha256)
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
   * Returns the resolution receipt for a conflicting operation. Every column is non-null, and
   * selected_archived is decoded as nonzero means true.
   */
  public override fun getInboxConflictResolutionReceipt(workspaceId: String, operationId: String):
      SyncInboxConflictResolutionReceiptRow? {
    val _sql: String = "SELECT * FROM sync_inbox_conflict_resolution_receipts WHERE workspace_id=? AND operation_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, operationId)
        val _columnIndexOfWorkspaceId: Int = getColumnIndexOrThrow(_stmt, "workspace_id")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfChoice: Int = getColumnIndexOrThrow(_stmt, "choice")
        val _columnIndexOfActorId: Int = getColumnIndexOrThrow(_stmt, "actor_id")
        val _columnIndexOfIncomingRevisionSha256: Int = getColumnIndexOrThrow(_stmt,
            "incoming_revision_sha256")
        val _columnIndexOfLocalRevisionSha256: Int = getColumnIndexOrThrow(_stmt,
            "local_revision_sha256")
        val _columnIndexOfSelectedTitle: Int = getColumnIndexOrThrow(_stmt, "selected_title")
        val _columnIndexOfSelectedArchived: Int = getColumnIndexOrThrow(_stmt,
            "selected_archived")
        val _columnIndexOfResultOperationId: Int = getColumnIndexOrThrow(_stmt,
            "result_operation_id")
        val _columnIndexOfResultOperationSha256: Int = getColumnIndexOrThrow(_stmt,
            "result_operation_sha256")
        val _columnIndexOfResultRevisionSha256: Int = getColumnIndexOrThrow(_stmt,
            "result_revision_sha256")
        val _columnIndexOfResolvedAtUtc: Int = getColumnIndexOrThrow(_stmt, "resolved_at_utc")
        val _result: SyncInboxConflictResolutionReceiptRow?
        if (_stmt.step()) {
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpChoice: String
          _tmpChoice = _stmt.getText(_columnIndexOfChoice)
          val _tmpActorId: String
          _tmpActorId = _stmt.getText(_columnIndexOfActorId)
          val _tmpIncomingRevisionSha256: String
          _tmpIncomingRevisionSha256 = _stmt.getText(_columnIndexOfIncomingRevisionSha256)
          val _tmpLocalRevisionSha256: String
          _tmpLocalRevisionSha256 = _stmt.getText(_columnIndexOfLocalRevisionSha256)
          val _tmpSelectedTitle: String
          _tmpSelectedTitle = _stmt.getText(_columnIndexOfSelectedTitle)
          val _tmpSelectedArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSelectedArchived).toInt()
          _tmpSelectedArchived = _tmp != 0
          val _tmpResultOperationId: String
          _tmpResultOperationId = _stmt.getText(_columnIndexOfResultOperationId)
          val _tmpResultOperationSha256: String
          _tmpResultOperationSha256 = _stmt.getText(_columnIndexOfResultOperationSha256)
          val _tmpResultRevisionSha256: String
          _tmpResultRevisionSha256 = _stmt.getText(_columnIndexOfResultRevisionSha256)
          val _tmpResolvedAtUtc: String
          _tmpResolvedAtUtc = _stmt.getText(_columnIndexOfResolvedAtUtc)
          _result =
              SyncInboxConflictResolutionReceiptRow(_tmpWorkspaceId,_tmpOperationId,_tmpChoice,_tmpActorId,_tmpIncomingRevisionSha256,_tmpLocalRevisionSha256,_tmpSelectedTitle,_tmpSelectedArchived,_tmpResultOperationId,_tmpResultOperationSha256,_tmpResultRevisionSha256,_tmpResolvedAtUtc)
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
   * Lists conflicts in a workspace newest first, pairing each incoming revision with the current
   * local meeting values. beforeTimestamp and beforeOperationId act as a keyset page marker: pass
   * the recorded_at_utc and operation_id of the last row seen to get the next page.
   */
  internal override fun listConflictProjectionsRaw(
    workspaceId: String,
    beforeTimestamp: String?,
    beforeOperationId: String?,
    limit: Int,
  ): List<SyncConflictProjectionRow> {
    // The two inner joins keep only receipts whose inbox state is 'conflict' and that have a
    // stored incoming revision. The left join to meetings keeps the row even when no local meeting
    // matches, leaving every local_* column NULL. Ordering is by recorded_at_utc then
    // operation_id, both descending and compared as text.
    val _sql: String = "SELECT receipt.workspace_id AS workspace_id, receipt.operation_id AS operation_id, receipt.reason AS reason, receipt.recorded_at_utc AS recorded_at_utc, incoming.meeting_id AS meeting_id, incoming.title AS incoming_title, incoming.archived AS incoming_archived, incoming.revision_sha256 AS incoming_revision_sha256, meeting.title AS local_title, meeting.archived AS local_archived, meeting.metadata_revision_sha256 AS local_revision_sha256, meeting.updated_at_epoch_ms AS local_updated_at_epoch_ms, meeting.status AS local_status FROM sync_inbox_conflict_receipts receipt JOIN sync_inbox_state state ON state.workspace_id=receipt.workspace_id AND state.operation_id=receipt.operation_id AND state.status='conflict' JOIN sync_inbox_meeting_metadata_revisions incoming ON incoming.workspace_id=receipt.workspace_id AND incoming.operation_id=receipt.operation_id LEFT JOIN meetings meeting ON meeting.workspace_id=receipt.workspace_id AND meeting.meeting_id=incoming.meeting_id WHERE receipt.workspace_id=? AND (? IS NULL OR receipt.recorded_at_utc<? OR (receipt.recorded_at_utc=? AND receipt.operation_id<?)) ORDER BY receipt.recorded_at_utc DESC, receipt.operation_id DESC LIMIT ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        // The same beforeTimestamp fills three placeholders: the IS NULL test, the strict
        // less-than, and the equality tie check. If beforeTimestamp is null, "? IS NULL" is true
        // and the whole filter passes, so the first page contains the newest rows.
        if (beforeTimestamp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, beforeTimestamp)
        }
        _argIndex = 3
        if (beforeTimestamp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, beforeTimestamp)
        }
        _argIndex = 4
        if (beforeTimestamp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, beforeTimestamp)
        }
        _argIndex = 5
        // With beforeTimestamp T and beforeOperationId B, rows with recorded_at_utc < T pass, and
        // rows at exactly T pass only when operation_id < B. For example, marker (T, "op5") admits
        // (T, "op3") but not (T, "op7"). If beforeOperationId is null while T is set, the
        // comparison with NULL is never true, so only rows strictly before T return.
        if (beforeOperationId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, beforeOperationId)
        }
        _argIndex = 6
        // limit is the sixth parameter and follows the same LIMIT rules as elsewhere: 0 yields an
        // empty list and a negative value removes the bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Indices are fixed positions rather than name lookups, because the query names every
        // column with an alias in a set order. Reordering or inserting a column in the SELECT list
        // would shift these values and decode the wrong fields.
        val _columnIndexOfWorkspaceId: Int = 0
        val _columnIndexOfOperationId: Int = 1
        val _columnIndexOfReason: Int = 2
        val _columnIndexOfRecordedAtUtc: Int = 3
        val _columnIndexOfMeetingId: Int = 4
        val _columnIndexOfIncomingTitle: Int = 5
        val _columnIndexOfIncomingArchived: Int = 6
        val _columnIndexOfIncomingRevisionSha256: Int = 7
        val _columnIndexOfLocalTitle: Int = 8
        val _columnIndexOfLocalArchived: Int = 9
        val _columnIndexOfLocalRevisionSha256: Int = 10
        val _columnIndexOfLocalUpdatedAtEpochMs: Int = 11
        val _columnIndexOfLocalStatus: Int = 12
        val _result: MutableList<SyncConflictProjectionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncConflictProjectionRow
          val _tmpWorkspaceId: String
          _tmpWorkspaceId = _stmt.getText(_columnIndexOfWorkspaceId)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpRecordedAtUtc: String
          _tmpRecordedAtUtc = _stmt.getText(_columnIndexOfRecordedAtUtc)
          val _tmpMeetingId: String
          _tmpMeetingId = _stmt.getText(_columnIndexOfMeetingId)
          val _tmpIncomingTitle: String
          _tmpIncomingTitle = _stmt.getText(_columnIndexOfIncomingTitle)
          val _tmpIncomingArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIncomingArchived).toInt()
          _tmpIncomingArchived = _tmp != 0
          val _tmpIncomingRevisionSha256: String
          _tmpIncomingRevisionSha256 = _stmt.getText(_columnIndexOfIncomingRevisionSha256)
          // Every local_* field comes from the left-joined meetings row. When no meeting matches,
          // all five are NULL and become Kotlin null, which callers can use to tell that the local
          // meeting is missing.
          val _tmpLocalTitle: String?
          if (_stmt.isNull(_columnIndexOfLocalTitle)) {
            _tmpLocalTitle = null
          } else {
            _tmpLocalTitle = _stmt.getText(_columnIndexOfLocalTitle)
          }
          val _tmpLocalArchived: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfLocalArchived)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfLocalArchived).toInt()
          }
          // local_archived is decoded in two steps so NULL stays null: the nullable Int maps to
          // null, and a present value maps to nonzero means true.
          _tmpLocalArchived = _tmp_1?.let { it != 0 }
          val _tmpLocalRevisionSha256: String?
          if (_stmt.isNull(_columnIndexOfLocalRevisionSha256)) {
            _tmpLocalRevisionSha256 = null
          } else {
            _tmpLocalRevisionSha256 = _stmt.getText(_columnIndexOfLocalRevisionSha256)
          }
          val _tmpLocalUpdatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfLocalUpdatedAtEpochMs)) {
            _tmpLocalUpdatedAtEpochMs = null
          } else {
            _tmpLocalUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfLocalUpdatedAtEpochMs)
          }
          val _tmpLocalStatus: String?
          if (_stmt.isNull(_columnIndexOfLocalStatus)) {
            _tmpLocalStatus = null
          } else {
            _tmpLocalStatus = _stmt.getText(_columnIndexOfLocalStatus)
          }
          _item =
              SyncConflictProjectionRow(_tmpWorkspaceId,_tmpOperationId,_tmpReason,_tmpRecordedAtUtc,_tmpMeetingId,_tmpIncomingTitle,_tmpIncomingArchived,_tmpIncomingRevisionSha256,_tmpLocalTitle,_tmpLocalArchived,_tmpLocalRevisionSha256,_tmpLocalUpdatedAtEpochMs,_tmpLocalStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the full meetings row for a workspace and meeting id, or null. This DAO reads meetings
   * here and in the conflict listing, and writes it only through applyRemoteMeetingMetadataCas.
   */
  public override fun getMeetingById(workspaceId: String, meetingId: String): MeetingRow? {
    val _sql: String = "SELECT * FROM meetings WHERE workspace_id=? AND meeting_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, meetingId)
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
        // The status column is read into statusWireName as raw text. Its values are what
        // applyRemoteMeetingMetadataCas compares against its list of statuses.
        val _columnIndexOfStatusWireName: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTranscriptPreview: Int = getColumnIndexOrThrow(_stmt, "transcript_preview")
        val _columnIndexOfTranscriptLocale: Int = getColumnIndexOrThrow(_stmt, "transcript_locale")
        val _columnIndexOfTranscriptRevisionKind: Int = getColumnIndexOrThrow(_stmt,
            "transcript_revision_kind")
        val _columnIndexOfFinalResultStatusWireName: Int = getColumnIndexOrThrow(_stmt,
            "final_result_status")
        val _columnIndexOfFinalTranscriptPreview: Int = getColumnIndexOrThrow(_stmt,
            "final_transcript_preview")
        val _columnIndexOfFinalSummaryPreview: Int = getColumnIndexOrThrow(_stmt,
            "final_summary_preview")
        val _columnIndexOfFinalDecisionCount: Int = getColumnIndexOrThrow(_stmt,
            "final_decision_count")
        val _columnIndexOfFinalTodoCount: Int = getColumnIndexOrThrow(_stmt, "final_todo_count")
        val _columnIndexOfFinalRevisionSha256: Int = getColumnIndexOrThrow(_stmt,
            "final_revision_sha256")
        val _columnIndexOfFinalResultSha256: Int = getColumnIndexOrThrow(_stmt,
            "final_result_sha256")
        val _columnIndexOfSourceFingerprintSha256: Int = getColumnIndexOrThrow(_stmt,
            "source_fingerprint_sha256")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfMetadataVersion: Int = getColumnIndexOrThrow(_stmt, "metadata_version")
        val _columnIndexOfMetadataRevisionSha256: Int = getColumnIndexOrThrow(_stmt,
            "metadata_revision_sha256")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _result: MeetingRow?
        if (_stmt.step()) {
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
          // final_decision_count and final_todo_count are non-null integers narrowed to Int; the
          // other final_* and transcript fields are nullable and checked one by one.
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
          val _tmpArchived: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp != 0
          val _tmpMetadataVersion: Long
          _tmpMetadataVersion = _stmt.getLong(_columnIndexOfMetadataVersion)
          val _tmpMetadataRevisionSha256: String
          _tmpMetadataRevisionSha256 = _stmt.getText(_columnIndexOfMetadataRevisionSha256)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result =
              MeetingRow(_tmpSessionId,_tmpMeetingId,_tmpWorkspaceId,_tmpOriginDeviceId,_tmpTitle,_tmpCreatedAtEpochMs,_tmpStartedAtEpochMs,_tmpDurationMs,_tmpInputName,_tmpInputTransport,_tmpStatusWireName,_tmpTranscriptPreview,_tmpTranscriptLocale,_tmpTranscriptRevisionKind,_tmpFinalResultStatusWireName,_tmpFinalTranscriptPreview,_tmpFinalSummaryPreview,_tmpFinalDecisionCount,_tmpFinalTodoCount,_tmpFinalRevisionSha256,_tmpFinalResultSha256,_tmpSourceFingerprintSha256,_tmpArchived,_tmpMetadataVersion,_tmpMetadataRevisionSha256,_tmpUpdatedAtEpochMs)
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
   * Returns the outbox state for an operation only if the operation belongs to the given
   * workspace. The join to sync_operations supplies origin_workspace_id, so an outbox row without
   * a matching operation row is never returned.
   */
  public override fun getOutboxForWorkspace(workspaceId: String, operationId: String):
      SyncOutboxStateRow? {
    val _sql: String = "SELECT state.* FROM sync_outbox_state state JOIN sync_operations operation ON operation.operation_id=state.operation_id WHERE operation.origin_workspace_id=? AND state.operation_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, operationId)
        // SELECT state.* returns only outbox columns, so the name lookups here find the same
        // columns as in getOutbox even though the query joins a second table.
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "next_attempt_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _columnIndexOfTerminalReason: Int = getColumnIndexOrThrow(_stmt, "terminal_reason")
        val _result: SyncOutboxStateRow?
        if (_stmt.step()) {
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMs: Long
          _tmpNextAttemptAtEpochMs = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpTerminalReason: String?
          if (_stmt.isNull(_columnIndexOfTerminalReason)) {
            _tmpTerminalReason = null
          } else {
            _tmpTerminalReason = _stmt.getText(_columnIndexOfTerminalReason)
          }
          _result =
              SyncOutboxStateRow(_tmpOperationId,_tmpStatus,_tmpAttemptCount,_tmpNextAttemptAtEpochMs,_tmpUpdatedAtEpochMs,_tmpTerminalReason)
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
   * Lists outbox rows for a workspace whose status is in the given list, ordered by
   * next_attempt_at_epoch_ms and then operation_id as a tiebreak. The earliest due entries come
   * first, and rows due at the same time keep a stable order.
   */
  internal override fun listOutboxRaw(
    workspaceId: String,
    statuses: List<String>,
    limit: Int,
  ): List<SyncOutboxStateRow> {
    // The SQL is built before entering performBlocking, because the number of placeholders depends
    // on statuses.size and a fixed string cannot express a variable-length IN list.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT state.* FROM sync_outbox_state state JOIN sync_operations operation ON operation.operation_id=state.operation_id WHERE operation.origin_workspace_id=")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND state.status IN (")
    val _inputSize: Int = statuses.size
    // appendPlaceholders writes one "?" per status, separated by commas. For example, two statuses
    // produce "IN (?,?)". An empty list produces "IN ()", which SQLite accepts as never true, so
    // the result is an empty list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY state.next_attempt_at_epoch_ms ASC, state.operation_id ASC LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 2
        // Statuses are bound in list order starting at position 2, right after the workspace id.
        // With ["a","b"], position 2 gets "a" and position 3 gets "b".
        for (_item: String in statuses) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The limit placeholder comes after all status placeholders, at 2 + size. With two
        // statuses, limit goes to position 4. The loop already leaves _argIndex at this value, and
        // setting it explicitly keeps the position tied to the SQL layout.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operation_id")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "next_attempt_at_epoch_ms")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_epoch_ms")
        val _columnIndexOfTerminalReason: Int = getColumnIndexOrThrow(_stmt, "terminal_reason")
        val _result: MutableList<SyncOutboxStateRow> = mutableListOf()
        while (_stmt.step()) {
          // The loop variable is _item_1 because _item is already used by the statuses loop above,
          // even though both loops sit in the same method.
          val _item_1: SyncOutboxStateRow
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMs: Long
          _tmpNextAttemptAtEpochMs = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpTerminalReason: String?
          if (_stmt.isNull(_columnIndexOfTerminalReason)) {
            _tmpTerminalReason = null
          } else {
            _tmpTerminalReason = _stmt.getText(_columnIndexOfTerminalReason)
          }
          _item_1 =
              SyncOutboxStateRow(_tmpOperationId,_tmpStatus,_tmpAttemptCount,_tmpNextAttemptAtEpochMs,_tmpUpdatedAtEpochMs,_tmpTerminalReason)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves the workspace's cursor to the next token, hash, batch hash and position only if all four
   * stored values still equal the expected ones. It returns the changed-row count, so 1 means this
   * caller won the update and 0 means the stored cursor differs from what the caller read.
   */
  public override fun advanceFeedCursor(
    workspaceId: String,
    expectedToken: String,
    expectedSha256: String,
    expectedBatchSha256: String?,
    expectedPosition: Long,
    nextToken: String,
    nextSha256: String,
    nextBatchSha256: String,
    nextPosition: Long,
  ): Int {
    // last_batch_sha256 needs a null-aware check because NULL = NULL is not true in SQL. A null
    // expectation matches only a stored NULL, and a non-null expectation matches only equal text.
    // For example, expected null against stored "h1" fails, and expected "h1" against stored NULL
    // also fails.
    val _sql: String = "UPDATE sync_feed_cursors SET cursor_token=?, cursor_sha256=?, last_batch_sha256=?, local_position=? WHERE workspace_id=? AND cursor_token=? AND cursor_sha256=? AND local_position=? AND ((last_batch_sha256 IS NULL AND ? IS NULL) OR last_batch_sha256=?)"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, nextToken)
        _argIndex = 2
        _stmt.bindText(_argIndex, nextSha256)
        _argIndex = 3
        // nextBatchSha256 is non-null, so after one successful advance last_batch_sha256 is set.
        // Later calls must then pass that hash as expectedBatchSha256 rather than null.
        _stmt.bindText(_argIndex, nextBatchSha256)
        _argIndex = 4
        _stmt.bindLong(_argIndex, nextPosition)
        _argIndex = 5
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 6
        _stmt.bindText(_argIndex, expectedToken)
        _argIndex = 7
        _stmt.bindText(_argIndex, expectedSha256)
        _argIndex = 8
        _stmt.bindLong(_argIndex, expectedPosition)
        _argIndex = 9
        // expectedBatchSha256 fills both the IS NULL test at position 9 and the equality at
        // position 10, bound identically so the two branches of the OR see the same value.
        if (expectedBatchSha256 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, expectedBatchSha256)
        }
        _argIndex = 10
        if (expectedBatchSha256 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, expectedBatchSha256)
        }
        // The UPDATE runs in one step. getTotalChangedRows then reads SQLite's change count for
        // that statement on the same connection, which is why both calls stay inside the same
        // performBlocking lambda.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set on the device counter: last_sequence becomes next only if it still equals
   * expected. For example, a stored 7 with expected 7 and next 8 returns 1; a second caller also
   * expecting 7 then gets 0 because the row now holds 8.
   */
  public override fun advanceSequence(
    workspaceId: String,
    deviceId: String,
    expected: Long,
    next: Long,
  ): Int {
    val _sql: String = "UPDATE sync_device_sequences SET last_sequence=? WHERE workspace_id=? AND device_id=? AND last_sequence=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, next)
        _argIndex = 2
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, deviceId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, expected)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes an inbox status only from the expected status. The call returns 0 when the row is
   * missing or already holds a different status, so two callers moving the same operation out of
   * one status cannot both succeed.
   */
  public override fun advanceInboxState(
    workspaceId: String,
    operationId: String,
    expectedStatus: String,
    nextStatus: String,
  ): Int {
    val _sql: String = "UPDATE sync_inbox_state SET status=? WHERE workspace_id=? AND operation_id=? AND status=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, nextStatus)
        _argIndex = 2
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, operationId)
        _argIndex = 4
        _stmt.bindText(_argIndex, expectedStatus)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Advances a meeting head only if sync_version, revision_sha256, projection_version and
   * projection_revision_sha256 all still match the expected values. A mismatch in any one of the
   * four leaves the row unchanged and returns 0.
   */
  public override
      fun advanceSyncMeetingMetadataHead(
    workspaceId: String,
    meetingId: String,
    expectedSyncVersion: Long,
    expectedRevisionSha256: String,
    expectedProjectionVersion: Long,
    expectedProjectionRevisionSha256: String,
    nextSyncVersion: Long,
    nextRevisionSha256: String,
    nextProjectionVersion: Long,
    nextProjectionRevisionSha256: String,
  ): Int {
    val _sql: String = "UPDATE sync_meeting_metadata_heads SET sync_version=?, revision_sha256=?, projection_version=?, projection_revision_sha256=? WHERE workspace_id=? AND meeting_id=? AND sync_version=? AND revision_sha256=? AND projection_version=? AND projection_revision_sha256=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, nextSyncVersion)
        _argIndex = 2
        _stmt.bindText(_argIndex, nextRevisionSha256)
        _argIndex = 3
        _stmt.bindLong(_argIndex, nextProjectionVersion)
        _argIndex = 4
        _stmt.bindText(_argIndex, nextProjectionRevisionSha256)
        _argIndex = 5
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 6
        _stmt.bindText(_argIndex, meetingId)
        _argIndex = 7
        _stmt.bindLong(_argIndex, expectedSyncVersion)
        _argIndex = 8
        _stmt.bindText(_argIndex, expectedRevisionSha256)
        _argIndex = 9
        _stmt.bindLong(_argIndex, expectedProjectionVersion)
        _argIndex = 10
        _stmt.bindText(_argIndex, expectedProjectionRevisionSha256)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes incoming title and archived values to the local meeting as a conditional update. It
   * matches on metadata_version and metadata_revision_sha256, then sets the version to nextVersion
   * and the hash to nextProjectionRevisionSha256. It returns 1 when applied and 0 when the meeting
   * is missing, has moved on, or fails the status guard.
   */
  public override
      fun applyRemoteMeetingMetadataCas(
    workspaceId: String,
    meetingId: String,
    title: String,
    archived: Boolean,
    expectedVersion: Long,
    expectedProjectionRevisionSha256: String,
    nextVersion: Long,
    nextProjectionRevisionSha256: String,
    updatedAtEpochMs: Long,
  ): Int {
    // The last condition compares the new archived value with the current column. An update that
    // keeps the archived flag always passes. An update that flips it passes only when status is
    // not one of 'recording', 'paused', 'processing' or 'recovery_needed'. For example, archiving
    // a meeting whose status is 'paused' returns 0.
    val _sql: String = "UPDATE meetings SET title=?, archived=?, metadata_version=?, metadata_revision_sha256=?, updated_at_epoch_ms=? WHERE workspace_id=? AND meeting_id=? AND metadata_version=? AND metadata_revision_sha256=? AND (?=archived OR status NOT IN ('recording','paused','processing','recovery_needed'))"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        // archived is bound twice: at position 2 as the new column value and at position 10 for
        // the guard comparison. Both use 1 or 0, so the guard compares like with like against the
        // stored integer.
        _stmt.bindLong(_argIndex, if (archived) 1L else 0L)
        _argIndex = 3
        _stmt.bindLong(_argIndex, nextVersion)
        _argIndex = 4
        _stmt.bindText(_argIndex, nextProjectionRevisionSha256)
        _argIndex = 5
        // updated_at_epoch_ms is set from the caller's value rather than a database clock, so it
        // reflects whatever time the caller passes.
        _stmt.bindLong(_argIndex, updatedAtEpochMs)
        _argIndex = 6
        _stmt.bindText(_argIndex, workspaceId)
        _argIndex = 7
        _stmt.bindText(_argIndex, meetingId)
        _argIndex = 8
        _stmt.bindLong(_argIndex, expectedVersion)
        _argIndex = 9
        _stmt.bindText(_argIndex, expectedProjectionRevisionSha256)
        _argIndex = 10
        _stmt.bindLong(_argIndex, if (archived) 1L else 0L)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds a cursor row into INSERT OR IGNORE. Bind positions 1 to 6 follow the column list in the
   * SQL text, so adding or reordering a column requires changing both together.
   */
  private class SyncFeedCursorRowInsertAdapter : EntityInsertAdapter<SyncFeedCursorRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_feed_cursors` (`workspace_id`,`cursor_token`,`cursor_sha256`,`initial_cursor_sha256`,`last_batch_sha256`,`local_position`) VALUES (?,?,?,?,?,?)"

    protected override
        fun bind(statement: SQLiteStatement, entity: SyncFeedCursorRow) {
      statement.bindText(1, entity.workspaceId)
      statement.bindText(2, entity.cursorToken)
      statement.bindText(3, entity.cursorSha256)
      statement.bindText(4, entity.initialCursorSha256)
      // The value is copied to a local before the null check so Kotlin can smart-cast it when
      // binding. A null becomes SQL NULL rather than text.
      val _tmpLastBatchSha256: String? = entity.lastBatchSha256
      if (_tmpLastBatchSha256 == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpLastBatchSha256)
      }
      statement.bindLong(6, entity.localPosition)
    }
  }

  /**
   * Binds a batch receipt into INSERT OR REPLACE with nine columns in the listed order.
   * previous_batch_sha256 may be NULL; the remaining columns are always bound as values.
   */
  private class SyncFeedBatchReceiptRowInsertAdapter :
      EntityInsertAdapter<SyncFeedBatchReceiptRow>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `sync_feed_batch_receipts` (`workspace_id`,`batch_sha256`,`cursor_before_sha256`,`cursor_after_sha256`,`previous_batch_sha256`,`local_position`,`operation_count`,`revision_count`,`has_more`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override
        fun bind(statement: SQLiteStatement, entity: SyncFeedBatchReceiptRow) {
      statement.bindText(1, entity.workspaceId)
      statement.bindText(2, entity.batchSha256)
      statement.bindText(3, entity.cursorBeforeSha256)
      statement.bindText(4, entity.cursorAfterSha256)
      val _tmpPreviousBatchSha256: String? = entity.previousBatchSha256
      if (_tmpPreviousBatchSha256 == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpPreviousBatchSha256)
      }
      statement.bindLong(6, entity.localPosition)
      statement.bindLong(7, entity.operationCount.toLong())
      statement.bindLong(8, entity.revisionCount.toLong())
      // has_more is written as 1 or 0, which the read side decodes back as nonzero means true.
      val _tmp: Int = if (entity.hasMore) 1 else 0
      statement.bindLong(9, _tmp.toLong())
    }
  }

  /**
   * Binds the three text columns of a noop receipt into INSERT OR REPLACE. None of them can be
   * null.
   */
  private class SyncFeedNoopReceiptRowInsertAdapter : EntityInsertAdapter<SyncFeedNoopReceiptRow>()
      {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `sync_feed_noop_receipts` (`workspace_id`,`batch_sha256`,`cursor_sha256`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncFeedNoopReceiptRow) {
      statement.bindText(1, entity.workspaceId)
      statement.bindText(2, entity.batchSha256)
      statement.bindText(3, entity.cursorSha256)
    }
  }

  /**
   * Binds workspace, device and starting last_sequence. Because the statement ignores conflicts,
   * the starting value only takes effect for a pair with no existing row.
   */
  private class SyncDeviceSequenceRowInsertAdapter : EntityInsertAdapter<SyncDeviceSequenceRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_device_sequences` (`workspace_id`,`device_id`,`last_sequence`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncDeviceSequenceRow) {
      statement.bindText(1, entity.workspaceId)
      statement.bindText(2, entity.deviceId)
      statement.bindLong(3, entity.lastSequence)
    }
  }

  /**
   * Binds a revision into meeting_metadata_revisions; archived is encoded as 1 or 0 at position 8.
   * All nine columns are required, with no null branches.
   */
  private class MeetingMetadataRevisionRowInsertAdapter :
      EntityInsertAdapter<MeetingMetadataRevisionRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `meeting_metadata_revisions` (`workspace_id`,`meeting_id`,`metadata_version`,`revision_sha256`,`origin_device_id`,`session_id`,`title`,`archived`,`updated_at_epoch_ms`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override
        fun bind(statement: SQLiteStatement, entity: MeetingMetadataRevisionRow) {
      statement.bindText(1, entity.workspaceId)
      statement.bindText(2, entity.meetingId)
      statement.bindLong(3, entity.metadataVersion)
      statement.bindText(4, entity.revisionSha256)
      statement.bindText(5, entity.originDeviceId)
      statement.bindText(6, entity.sessionId)
      statement.bindText(7, entity.title)
      val _tmp: Int = if (entity.archived) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      statement.bindLong(9, entity.updatedAtEpochMs)
    }
  }

  /**
   * Binds all fifteen operation columns in SQL order. tombstone is encoded as 1 or 0, payload_json
   * may be NULL, and schema_version is widened from Int to Long for binding.
   */
  private class SyncOperationRowInsertAdapter : EntityInsertAdapter<SyncOperationRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_operations` (`operation_id`,`origin_workspace_id`,`origin_device_id`,`device_sequence`,`entity_kind`,`entity_id`,`base_version`,`result_version`,`occurred_at_utc`,`tombstone`,`payload_json`,`payload_sha256`,`operation_sha256`,`kind`,`schema_version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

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
      val _tmpPayloadJson: String? = entity.payloadJson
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

  private class SyncOutboxStateRowInsertAdapter : EntityInsertAdapter<SyncOutboxStateRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_outbox_state` (`operation_id`,`status`,`attempt_count`,`next_attempt_at_epoch_ms`,`updated_at_epoch_ms`,`terminal_reason`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncOutboxStateRow) {
      statement.bindText(1, entity.operationId)
      statement.bindText(2, entity.status)
      statement.bindLong(3, entity.attemptCount.toLong())
      statement.bindLong(4, entity.nextAttemptAtEpochMs)
      statement.bindLong(5, entity.updatedAtEpochMs)
      val _tmpTerminalReason: String? = entity.terminalReason
      if (_tmpTerminalReason == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpTerminalReason)
      }
    }
  }

  /**
   * Same fifteen fields as the operation adapter, but position 1 is origin_workspace_id and
   * position 2 is operation_id, matching this table's column list. Copying bind code between the
   * two adapters without swapping these positions would store ids in the wrong columns.
   */
  private class SyncInboxOperationRowInsertAdapter : EntityInsertAdapter<SyncInboxOperationRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_inbox_operations` (`origin_workspace_id`,`operation_id`,`origin_device_id`,`device_sequence`,`entity_kind`,`entity_id`,`base_version`,`result_version`,`occurred_at_utc`,`tombstone`,`payload_json`,`payload_sha256`,`operation_sha256`,`kind`,`schema_version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncInboxOperationRow) {
      statement.bindText(1, entity.originWorkspaceId)
      statement.bindText(2, entity.operationId)
      statement.bindText(3, entity.originDeviceId)
      statement.bindLong(4, entity.deviceSequence)
      statement.bindText(5, entity.entityKind)
      statement.bindText(6, entity.entityId)
      statement.bindLong(7, entity.baseVersion)
      statement.bindLong(8, entity.resultVersion)
      statement.bindText(9, entity.occurredAtUtc)
      val _tmp: Int = if (entity.tombstone) 1 else 0
      statement.bindLong(10, _tmp.toLong())
      val _tmpPayloadJson: String? = entity.payloadJson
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

  /**
   * Binds the inbox state row; terminal_reason at position 4 becomes SQL NULL when absent.
   */
  private class SyncInboxStateRowInsertAdapter : EntityInsertAdapter<SyncInboxStateRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_inbox_state` (`workspace_id`,`operation_id`,`status`,`terminal_reason`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncInboxStateRow) {
      statement.bindText(1, entity.workspaceId)
      statement.bindText(2, entity.operationId)
      statement.bindText(3, entity.status)
      val _tmpTerminalReason: String? = entity.terminalReason
      if (_tmpTerminalReason == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpTerminalReason)
      }
    }
  }

  /**
   * Binds the four text columns of an inbox receipt; none are nullable.
   */
  private class SyncInboxReceiptRowInsertAdapter : EntityInsertAdapter<SyncInboxReceiptRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_inbox_receipts` (`workspace_id`,`operation_id`,`operation_sha256`,`received_at_utc`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncInboxReceiptRow) {
      statement.bindText(1, entity.workspaceId)
      statement.bindText(2, entity.operationId)
      statement.bindText(3, entity.operationSha256)
      statement.bindText(4, entity.receivedAtUtc)
    }
  }

  /**
   * Binds an incoming revision row for sync_inbox_meeting_metadata_revisions with nine columns.
   * Title, archived flag and canonical JSON are stored alongside the hashes, and the conflict
   * listing reads title and archived from here.
   */
  private
      class SyncInboxMeetingMetadataRevisionRowInsertAdapter : EntityInsertAdapter<SyncInboxMeetingMetadataRevisionRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_inbox_meeting_metadata_revisions` (`workspace_id`,`operation_id`,`meeting_id`,`metadata_version`,`revision_sha256`,`base_revision_sha256`,`title`,`archived`,`canonical_json`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement,
        entity: SyncInboxMeetingMetadataRevisionRow) {
      statement.bindText(1, entity.workspaceId)
      statement.bindText(2, entity.operationId)
      statement.bindText(3, entity.meetingId)
      statement.bindLong(4, entity.metadataVersion)
      statement.bindText(5, entity.revisionSha256)
      // base_revision_sha256 is bound as non-null text here. In the
      // sync_meeting_metadata_revisions adapter below, the same column name accepts NULL.
      statement.bindText(6, entity.baseRevisionSha256)
      statement.bindText(7, entity.title)
      val _tmp: Int = if (entity.archived) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      statement.bindText(9, entity.canonicalJson)
    }
  }

  /**
   * Binds a row for sync_meeting_metadata_revisions. The column order starts with revision_sha256
   * before meeting_id, and bind positions follow that order.
   */
  private class SyncMeetingMetadataRevisionRowInsertAdapter :
      EntityInsertAdapter<SyncMeetingMetadataRevisionRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_meeting_metadata_revisions` (`workspace_id`,`revision_sha256`,`meeting_id`,`metadata_version`,`base_revision_sha256`,`title`,`archived`,`canonical_json`) VALUES (?,?,?,?,?,?,?,?)"

    protected override
        fun bind(statement: SQLiteStatement, entity: SyncMeetingMetadataRevisionRow) {
      statement.bindText(1, entity.workspaceId)
      statement.bindText(2, entity.revisionSha256)
      statement.bindText(3, entity.meetingId)
      statement.bindLong(4, entity.metadataVersion)
      // A null base revision is bound as SQL NULL, which getSyncMeetingMetadataRevision maps back
      // to null through its isNull check.
      val _tmpBaseRevisionSha256: String? = entity.baseRevisionSha256
      if (_tmpBaseRevisionSha256 == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpBaseRevisionSha256)
      }
      statement.bindText(6, entity.title)
      val _tmp: Int = if (entity.archived) 1 else 0
      statement.bindLong(7, _tmp.toLong())
      statement.bindText(8, entity.canonicalJson)
    }
  }

  /**
   * Binds the initial head values: workspace, meeting, sync version, revision hash, projection
   * version and projection revision hash. These are the values the first
   * advanceSyncMeetingMetadataHead call must pass as its expected values.
   */
  private class SyncMeetingMetadataHeadRowInsertAdapter :
      EntityInsertAdapter<SyncMeetingMetadataHeadRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_meeting_metadata_heads` (`workspace_id`,`meeting_id`,`sync_version`,`revision_sha256`,`projection_version`,`projection_revision_sha256`) VALUES (?,?,?,?,?,?)"

    protected override
        fun bind(statement: SQLiteStatement, entity: SyncMeetingMetadataHeadRow) {
      statement.bindText(1, entity.workspaceId)
      statement.bindText(2, entity.meetingId)
      statement.bindLong(3, entity.syncVersion)
      statement.bindText(4, entity.revisionSha256)
      statement.bindLong(5, entity.projectionVersion)
      statement.bindText(6, entity.projectionRevisionSha256)
    }
  }

  /**
   * Binds an apply receipt's nine non-null columns, with versions as Long and hashes and timestamp
   * as text.
   */
  private class SyncInboxApplyReceiptRowInsertAdapter :
      EntityInsertAdapter<SyncInboxApplyReceiptRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_inbox_apply_receipts` (`workspace_id`,`operation_id`,`operation_sha256`,`revision_sha256`,`base_version`,`result_version`,`projection_version`,`projection_revision_sha256`,`applied_at_utc`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override
        fun bind(statement: SQLiteStatement, entity: SyncInboxApplyReceiptRow) {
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

  /**
   * Binds a conflict receipt. Positions 8, 9, 11, 12 and 13 are optional and each is bound as SQL
   * NULL when its field is null, so a later read can tell a missing value from an empty string.
   */
  private class SyncInboxConflictReceiptRowInsertAdapter :
      EntityInsertAdapter<SyncInboxConflictReceiptRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_inbox_conflict_receipts` (`workspace_id`,`operation_id`,`reason`,`operation_sha256`,`incoming_revision_sha256`,`incoming_base_version`,`incoming_result_version`,`local_version`,`local_revision_sha256`,`recorded_at_utc`,`observed_meeting_status`,`observed_projection_version`,`observed_projection_revision_sha256`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override
        fun bind(statement: SQLiteStatement, entity: SyncInboxConflictReceiptRow) {
      statement.bindText(1, entity.workspaceId)
      statement.bindText(2, entity.operationId)
      statement.bindText(3, entity.reason)
      statement.bindText(4, entity.operationSha256)
      statement.bindText(5, entity.incomingRevisionSha256)
      statement.bindLong(6, entity.incomingBaseVersion)
      statement.bindLong(7, entity.incomingResultVersion)
      // Each nullable field is read once into a local and checked, so the value bound is the one
      // tested even if the property getter computes its result.
      val _tmpLocalVersion: Long? = entity.localVersion
      if (_tmpLocalVersion == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpLocalVersion)
      }
      val _tmpLocalRevisionSha256: String? = entity.localRevisionSha256
      if (_tmpLocalRevisionSha256 == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpLocalRevisionSha256)
      }
      statement.bindText(10, entity.recordedAtUtc)
      val _tmpObservedMeetingStatus: String? = entity.observedMeetingStatus
      if (_tmpObservedMeetingStatus == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpObservedMeetingStatus)
      }
      val _tmpObservedProjectionVersion: Long? = entity.observedProjectionVersion
      if (_tmpObservedProjectionVersion == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpObservedProjectionVersion)
      }
      val _tmpObservedProjectionRevisionSha256: String? =
          entity.observedProjectionRevisionSha256
      if (_tmpObservedProjectionRevisionSha256 == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpObservedProjectionRevisionSha256)
      }
    }
  }

  /**
   * Binds a resolution receipt's twelve columns, encoding selected_archived as 1 or 0 at position
   * 8. All other values are bound as text.
   */
  private
      class SyncInboxConflictResolutionReceiptRowInsertAdapter : EntityInsertAdapter<SyncInboxConflictResolutionReceiptRow>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `sync_inbox_conflict_resolution_receipts` (`workspace_id`,`operation_id`,`choice`,`actor_id`,`incoming_revision_sha256`,`local_revision_sha256`,`selected_title`,`selected_archived`,`result_operation_id`,`result_operation_sha256`,`result_revision_sha256`,`resolved_at_utc`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement,
        entity: SyncInboxConflictResolutionReceiptRow) {
      statement.bindText(1, entity.workspaceId)
      statement.bindText(2, entity.operationId)
      statement.bindText(3, entity.choice)
      statement.bindText(4, entity.actorId)
      statement.bindText(5, entity.incomingRevisionSha256)
      statement.bindText(6, entity.localRevisionSha256)
      statement.bindText(7, entity.selectedTitle)
      val _tmp: Int = if (entity.selectedArchived) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      statement.bindText(9, entity.resultOperationId)
      statement.bindText(10, entity.resultOperationSha256)
      statement.bindText(11, entity.resultRevisionSha256)
      statement.bindText(12, entity.resolvedAtUtc)
    }
  }

  /**
   * Returns an empty list, meaning this DAO relies on no type converters: every column is text or
   * integer, and booleans are encoded inline as 1 or 0.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
