/*
 * Provides Room data access for sync: per-device sequence counters, local operations and their
 * outbox state, metadata revisions, a per-workspace feed cursor with batch and no-op receipts,
 * inbox operations with their states and receipts, meeting metadata heads, and a page of conflict
 * projections. The public list wrappers check ids against MeetingRow.MEETING_ID_PATTERN and bound
 * the page size before calling the internal raw queries. Every UPDATE here is a compare-and-set:
 * its WHERE clause repeats the expected old values and it returns the number of rows changed.
 * Callers read 1 as success and 0 as stale expectations. allocateDeviceSequence chains
 * insert-if-absent, read and compare-and-set inside one transaction.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class SyncRoomDao {

    /**
     * IGNORE leaves an existing counter row untouched, so the zero seed only takes effect the
     * first time a workspace and device pair is seen.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertSequenceIfAbsent(row: SyncDeviceSequenceRow): Long

    /**
     * Returns null when the pair has no counter row. The advanceSequence update below changes the
     * row only while last_sequence still equals expected, returning 1 on success and 0 otherwise.
     */
    @Query("SELECT last_sequence FROM sync_device_sequences WHERE workspace_id = :workspaceId AND device_id = :deviceId")
    abstract fun getLastSequence(workspaceId: String, deviceId: String): Long?

    @Query("UPDATE sync_device_sequences SET last_sequence = :next WHERE workspace_id = :workspaceId AND device_id = :deviceId AND last_sequence = :expected")
    abstract fun advanceSequence(workspaceId: String, deviceId: String, expected: Long, next: Long): Int

    /** Returns the next per-device sequence number, advanced by compare-and-set. */
    @Transaction
    open fun allocateDeviceSequence(workspaceId: String, deviceId: String): Long {
        // Both ids must match MeetingRow.MEETING_ID_PATTERN, otherwise IllegalArgumentException is
        // thrown before anything is written.
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(MeetingRow.MEETING_ID_PATTERN.matches(deviceId))
        // Seeding at 0 makes the first allocation for a pair return 1.
        insertSequenceIfAbsent(SyncDeviceSequenceRow(workspaceId, deviceId, 0L))
        // The seed above guarantees a row exists, so requireNotNull only throws if the row is
        // gone.
        val previous = requireNotNull(getLastSequence(workspaceId, deviceId))
        // addExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping to a negative
        // sequence.
        val next = Math.addExact(previous, 1L)
        // Example: stored 41 gives previous 41 and next 42, and the update matching last_sequence
        // = 41 changes one row. A count other than 1 throws IllegalStateException, which leaves
        // the transactional method and rolls the insert and update back.
        check(advanceSequence(workspaceId, deviceId, previous, next) == 1) {
            "device sequence compare-and-set failed"
        }
        return next
    }

    @Insert
    abstract fun insertRevision(row: MeetingMetadataRevisionRow): Long

    /**
     * Newest first. Rows sharing a created_at_epoch_ms are ordered by sha256, so page contents
     * stay deterministic.
     */
    @Query("SELECT * FROM meeting_metadata_revisions WHERE workspace_id = :workspaceId AND meeting_id = :meetingId ORDER BY created_at_epoch_ms DESC, sha256 DESC LIMIT :limit")
    internal abstract fun listRevisionsRaw(workspaceId: String, meetingId: String, limit: Int): List<MeetingMetadataRevisionRow>

    fun listRevisions(workspaceId: String, meetingId: String, limit: Int): List<MeetingMetadataRevisionRow> {
        // Page size must be between 1 and MAX_BATCH (200).
        require(limit in 1..MAX_BATCH)
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(MeetingRow.MEETING_ID_PATTERN.matches(meetingId))
        return listRevisionsRaw(workspaceId, meetingId, limit)
    }

    @Insert
    abstract fun insertOperation(row: SyncOperationRow): Long

    /**
     * This lookup matches on operation_id alone, across workspaces. The workspace-scoped variant
     * after it returns null when the id belongs to another workspace.
     */
    @Query("SELECT * FROM sync_operations WHERE operation_id = :operationId")
    abstract fun getOperation(operationId: String): SyncOperationRow?

    @Query("SELECT * FROM sync_operations WHERE workspace_id = :workspaceId AND operation_id = :operationId")
    abstract fun getOperationForWorkspace(workspaceId: String, operationId: String): SyncOperationRow?

    @Query("SELECT * FROM sync_operations WHERE workspace_id = :workspaceId AND origin_device_id = :deviceId AND device_sequence > :afterSequence ORDER BY device_sequence LIMIT :limit")
    internal abstract fun listOperationsRaw(workspaceId: String, deviceId: String, afterSequence: Long, limit: Int): List<SyncOperationRow>

    /**
     * Pages one origin device's operations strictly after afterSequence, in ascending
     * device_sequence order. Passing the last returned sequence as the next afterSequence
     * continues the page. Because allocation starts at 1, an afterSequence of 0 starts from the
     * beginning.
     */
    fun listOperations(workspaceId: String, deviceId: String, afterSequence: Long, limit: Int): List<SyncOperationRow> {
        // Both limit and cursor are checked together, so a negative afterSequence fails the same
        // way as a bad limit.
        require(limit in 1..MAX_BATCH && afterSequence >= 0)
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(MeetingRow.MEETING_ID_PATTERN.matches(deviceId))
        return listOperationsRaw(workspaceId, deviceId, afterSequence, limit)
    }

    @Insert
    abstract fun insertOutbox(row: SyncOutboxStateRow): Long

    @Query("SELECT * FROM sync_outbox_state WHERE operation_id = :operationId")
    abstract fun getOutbox(operationId: String): SyncOutboxStateRow?

    @Query("SELECT * FROM sync_outbox_state WHERE workspace_id = :workspaceId AND operation_id = :operationId")
    abstract fun getOutboxForWorkspace(workspaceId: String, operationId: String): SyncOutboxStateRow?

    @Query("SELECT * FROM meeting_metadata_revisions WHERE sha256 = :sha256")
    abstract fun getRevision(sha256: String): MeetingMetadataRevisionRow?

    @Query("SELECT * FROM meeting_metadata_revisions WHERE workspace_id = :workspaceId AND sha256 = :sha256")
    abstract fun getRevisionForWorkspace(workspaceId: String, sha256: String): MeetingMetadataRevisionRow?

    @Query("SELECT * FROM sync_outbox_state WHERE workspace_id = :workspaceId AND outbox_status IN (:statuses) ORDER BY created_at_epoch_ms, operation_id LIMIT :limit")
    internal abstract fun listOutboxRaw(workspaceId: String, statuses: List<String>, limit: Int): List<SyncOutboxStateRow>

    /**
     * Returns outbox rows whose status is in the given set, oldest first, with operation_id
     * breaking ties.
     */
    fun listOutbox(workspaceId: String, statuses: List<String>, limit: Int): List<SyncOutboxStateRow> {
        require(limit in 1..MAX_BATCH)
        // An empty list would make the IN clause match nothing, so it is rejected up front.
        require(statuses.isNotEmpty() && statuses.size <= SyncOutboxStateRow.VALID_STATUSES.size)
        // Duplicates are rejected, which together with the membership check below keeps the list
        // no longer than VALID_STATUSES.
        require(statuses.distinct().size == statuses.size)
        require(statuses.all { it in SyncOutboxStateRow.VALID_STATUSES })
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        return listOutboxRaw(workspaceId, statuses, limit)
    }

    /**
     * Returns null before the workspace has a cursor. insertFeedCursorIfAbsent uses IGNORE, so it
     * never overwrites a cursor that already exists.
     */
    @Query("SELECT * FROM sync_feed_cursor WHERE workspace_id = :workspaceId")
    abstract fun getFeedCursor(workspaceId: String): SyncFeedCursorRow?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertFeedCursorIfAbsent(row: SyncFeedCursorRow): Long

    /**
     * The token, cursor hash, batch hash and position must all equal the expected values for the
     * row to change. On success all four move to the next values and version rises by one. A
     * result of 0 means some expected value no longer matches.
     */
    @Query("UPDATE sync_feed_cursor SET cursor_token = :nextToken, cursor_sha256 = :nextSha256, last_batch_sha256 = :nextBatchSha256, last_position = :nextPosition, version = version + 1 WHERE workspace_id = :workspaceId AND cursor_token = :expectedToken AND cursor_sha256 = :expectedSha256 AND last_batch_sha256 IS :expectedBatchSha256 AND last_position = :expectedPosition")
    abstract fun advanceFeedCursor(workspaceId: String, expectedToken: String, expectedSha256: String, expectedBatchSha256: String?, expectedPosition: Long, nextToken: String, nextSha256: String, nextBatchSha256: String, nextPosition: Long): Int

    @Insert
    abstract fun insertFeedBatchReceipt(row: SyncFeedBatchReceiptRow): Long

    /**
     * Looks up a receipt by workspace and batch hash. countFeedReceiptsByBefore counts receipts
     * whose response_cursor_sha256 equals the given hash and returns 0 when there are none.
     */
    @Query("SELECT * FROM sync_feed_batch_receipts WHERE workspace_id = :workspaceId AND batch_sha256 = :batchSha256")
    abstract fun getFeedBatchReceipt(workspaceId: String, batchSha256: String): SyncFeedBatchReceiptRow?

    @Query("SELECT COUNT(*) FROM sync_feed_batch_receipts WHERE workspace_id = :workspaceId AND response_cursor_sha256 = :cursorSha256")
    abstract fun countFeedReceiptsByBefore(workspaceId: String, cursorSha256: String): Int

    /**
     * No-op receipts have their own table but use the same workspace and batch-hash key as batch
     * receipts.
     */
    @Insert
    abstract fun insertFeedNoopReceipt(row: SyncFeedNoopReceiptRow): Long

    @Query("SELECT * FROM sync_feed_noop_receipts WHERE workspace_id = :workspaceId AND batch_sha256 = :batchSha256")
    abstract fun getFeedNoopReceipt(workspaceId: String, batchSha256: String): SyncFeedNoopReceiptRow?

    @Insert
    abstract fun insertInboxOperation(row: SyncInboxOperationRow): Long

    /**
     * This getter and the inbox getters that follow it return null when nothing matches the
     * workspace and operation pair.
     */
    @Query("SELECT * FROM sync_inbox_operations WHERE workspace_id = :workspaceId AND operation_id = :operationId")
    abstract fun getInboxOperation(workspaceId: String, operationId: String): SyncInboxOperationRow?

    @Insert
    abstract fun insertSyncMeetingMetadataRevision(row: SyncMeetingMetadataRevisionRow): Long

    @Query("SELECT * FROM sync_meeting_metadata_revisions WHERE workspace_id = :workspaceId AND revision_sha256 = :revisionSha256")
    abstract fun getSyncMeetingMetadataRevision(workspaceId: String, revisionSha256: String): SyncMeetingMetadataRevisionRow?

    @Insert
    abstract fun insertSyncMeetingMetadataHead(row: SyncMeetingMetadataHeadRow): Long

    /**
     * Returns null until a head row has been inserted for the meeting.
     */
    @Query("SELECT * FROM sync_meeting_metadata_heads WHERE workspace_id = :workspaceId AND meeting_id = :meetingId")
    abstract fun getSyncMeetingMetadataHead(workspaceId: String, meetingId: String): SyncMeetingMetadataHeadRow?

    @Query("SELECT * FROM meetings WHERE workspace_id = :workspaceId AND id = :meetingId")
    abstract fun getMeetingById(workspaceId: String, meetingId: String): MeetingRow?

    @Insert
    abstract fun insertInboxMeetingMetadataRevision(row: SyncInboxMeetingMetadataRevisionRow): Long

    @Query("SELECT * FROM sync_inbox_meeting_metadata_revisions WHERE workspace_id = :workspaceId AND inbox_operation_id = :operationId")
    abstract fun getInboxMeetingMetadataRevision(workspaceId: String, operationId: String): SyncInboxMeetingMetadataRevisionRow?

    @Insert
    abstract fun insertInboxReceipt(row: SyncInboxReceiptRow): Long

    @Query("SELECT * FROM sync_inbox_receipts WHERE workspace_id = :workspaceId AND operation_id = :operationId")
    abstract fun getInboxReceipt(workspaceId: String, operationId: String): SyncInboxReceiptRow?

    @Insert
    abstract fun insertInboxState(row: SyncInboxStateRow): Long

    @Query("SELECT * FROM sync_inbox_states WHERE workspace_id = :workspaceId AND operation_id = :operationId")
    abstract fun getInboxState(workspaceId: String, operationId: String): SyncInboxStateRow?

    @Insert
    abstract fun insertInboxConflictReceipt(row: SyncInboxConflictReceiptRow): Long

    @Query("SELECT * FROM sync_inbox_conflict_receipts WHERE workspace_id = :workspaceId AND operation_id = :operationId")
    abstract fun getInboxConflictReceipt(workspaceId: String, operationId: String): SyncInboxConflictReceiptRow?

    @Insert
    abstract fun insertInboxApplyReceipt(row: SyncInboxApplyReceiptRow): Long

    @Query("SELECT * FROM sync_inbox_apply_receipts WHERE workspace_id = :workspaceId AND operation_id = :operationId")
    abstract fun getInboxApplyReceipt(workspaceId: String, operationId: String): SyncInboxApplyReceiptRow?

    @Insert
    abstract fun insertInboxConflictResolutionReceipt(row: SyncInboxConflictResolutionReceiptRow): Long

    /**
     * advanceInboxState, which follows this getter, moves an inbox state only from expectedStatus
     * to nextStatus. It returns 0 if the stored state has already changed.
     */
    @Query("SELECT * FROM sync_inbox_conflict_resolution_receipts WHERE workspace_id = :workspaceId AND operation_id = :operationId")
    abstract fun getInboxConflictResolutionReceipt(workspaceId: String, operationId: String): SyncInboxConflictResolutionReceiptRow?

    @Query("UPDATE sync_inbox_states SET state = :nextStatus WHERE workspace_id = :workspaceId AND operation_id = :operationId AND state = :expectedStatus")
    abstract fun advanceInboxState(workspaceId: String, operationId: String, expectedStatus: String, nextStatus: String): Int

    /**
     * The accepted remote pair and the projection pair must all four match their expected values.
     * All four are then replaced in one statement, so the two pairs never move apart.
     */
    @Query("UPDATE sync_meeting_metadata_heads SET accepted_remote_version = :nextSyncVersion, accepted_remote_revision_sha256 = :nextRevisionSha256, projection_version = :nextProjectionVersion, projection_revision_sha256 = :nextProjectionRevisionSha256 WHERE workspace_id = :workspaceId AND meeting_id = :meetingId AND accepted_remote_version = :expectedSyncVersion AND accepted_remote_revision_sha256 = :expectedRevisionSha256 AND projection_version = :expectedProjectionVersion AND projection_revision_sha256 = :expectedProjectionRevisionSha256")
    abstract fun advanceSyncMeetingMetadataHead(workspaceId: String, meetingId: String, expectedSyncVersion: Long, expectedRevisionSha256: String, expectedProjectionVersion: Long, expectedProjectionRevisionSha256: String, nextSyncVersion: Long, nextRevisionSha256: String, nextProjectionVersion: Long, nextProjectionRevisionSha256: String): Int

    /**
     * The version must equal both expectedVersion and nextVersion - 1, so only a single-step
     * advance applies. Example: expected 4 with next 5 updates the row, while expected 4 with next
     * 6 changes 0 rows. The projection revision hash must match as well.
     */
    @Query("UPDATE meetings SET title = :title, archived = :archived, aura_metadata_version = :nextVersion, aura_metadata_revision_sha256 = :nextProjectionRevisionSha256, updated_at_epoch_ms = :updatedAtEpochMs WHERE workspace_id = :workspaceId AND id = :meetingId AND aura_metadata_version = :expectedVersion AND aura_metadata_revision_sha256 = :expectedProjectionRevisionSha256 AND aura_metadata_version = :nextVersion - 1")
    abstract fun applyRemoteMeetingMetadataCas(workspaceId: String, meetingId: String, title: String, archived: Boolean, expectedVersion: Long, expectedProjectionRevisionSha256: String, nextVersion: Long, nextProjectionRevisionSha256: String, updatedAtEpochMs: Long): Int

    /**
     * Rows are strictly older than the cursor, with ties on conflict_timestamp_utc broken by a
     * smaller operation_id. A null beforeTimestamp turns the filter off and yields the first page.
     */
    @Transaction
    @Query("SELECT * FROM sync_conflict_projections WHERE workspace_id = :workspaceId AND (:beforeTimestamp IS NULL OR conflict_timestamp_utc < :beforeTimestamp OR (conflict_timestamp_utc = :beforeTimestamp AND operation_id < :beforeOperationId)) ORDER BY conflict_timestamp_utc DESC, operation_id DESC LIMIT :limit")
    internal abstract fun listConflictProjectionsRaw(workspaceId: String, beforeTimestamp: String?, beforeOperationId: String?, limit: Int): List<SyncConflictProjectionRow>

    /** Keyset page; the cursor parts are given both or neither. */
    fun listConflictProjections(workspaceId: String, beforeTimestamp: String? = null, beforeOperationId: String? = null, limit: Int): List<SyncConflictProjectionRow> {
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        // Pages are capped at MAX_CONFLICT_PAGE (50), not MAX_BATCH.
        require(limit in 1..MAX_CONFLICT_PAGE)
        // Given only one cursor part, the SQL would compare against NULL and silently change which
        // rows match, so that case is rejected.
        require((beforeTimestamp == null) == (beforeOperationId == null))
        // Requires a fixed-width UTC form with six fractional digits and a trailing Z. Zero-padded
        // fields of equal width make the SQL string comparison follow time order.
        beforeTimestamp?.let { require(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{6}Z").matches(it)) }
        beforeOperationId?.let { require(MeetingRow.MEETING_ID_PATTERN.matches(it)) }
        return listConflictProjectionsRaw(workspaceId, beforeTimestamp, beforeOperationId, limit)
    }

    companion object {
        /**
         * This cap applies to the revision, operation and outbox pages.
         */
        const val MAX_BATCH = 200
        const val MAX_CONFLICT_PAGE = 50
    }
}
