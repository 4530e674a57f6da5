/*
 * Stores and reads a workspace's meeting history through Room. Each meeting is a row in meetings
 * plus rows in meeting_artifacts; it is read as a MeetingAggregate and turned into a
 * MeetingHistoryRecord by MeetingHistoryRoomMapper. Writes go either through replaceAggregate,
 * which upserts the row and then swaps its artifacts, or through compare-and-set updates that bump
 * metadata_version and store a fresh revision hash. A separate state row in
 * history_bootstrap_state tracks a legacy catalog import: beginLegacyBootstrap moves it to
 * IMPORTING, and then completeLegacyBootstrap or failLegacyBootstrap ends it. Every public write
 * runs as one transaction, so a failed require or check rolls back all earlier steps.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.history.MeetingHistoryRecord
import ai.ogin.voice.identity.LocalIdentitySnapshot
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

/**
 * Upper bound for titles accepted by updateTitle, counted in UTF-16 chars via String.length.
 */
private const val MAX_TITLE_LENGTH = 120
/**
 * beginLegacyBootstrap refuses a new attempt once the stored attempt counter reaches this value.
 */
private const val MAX_BOOTSTRAP_ATTEMPTS = 32

@Dao
abstract class MeetingHistoryRoomDao {
    /**
     * Marked as a transaction so the meeting row and anything the aggregate loads with it are read
     * as one consistent snapshot.
     */
    @Transaction
    @Query(
        "SELECT * FROM meetings " +
            "WHERE workspace_id = :workspaceId AND session_id = :sessionId " +
            "LIMIT 1",
    )
    abstract fun getAggregate(
        workspaceId: String,
        sessionId: String,
    ): MeetingAggregate?

    @Transaction
    open fun getProjection(
        workspaceId: String,
        sessionId: String,
    ): MeetingHistoryRecord? {
        // Both keys are validated before any query runs, so a malformed id throws
        // IllegalArgumentException instead of just returning null.
        requireWorkspace(workspaceId)
        require(MeetingRow.SESSION_ID_PATTERN.matches(sessionId))
        return getAggregate(workspaceId, sessionId)?.let(MeetingHistoryRoomMapper::toRecord)
    }

    @Transaction
    @Query(
        "SELECT * FROM meetings " +
            "WHERE workspace_id = :workspaceId " +
            "ORDER BY updated_at_epoch_ms DESC, rowid DESC " +
            "LIMIT :limit",
    )
    /**
     * The limit is applied in SQL. Ties on updated_at_epoch_ms are broken by rowid, so the order
     * stays stable between calls.
     */
    internal abstract fun listAggregatesBounded(
        workspaceId: String,
        limit: Int,
    ): List<MeetingAggregate>

    @Transaction
    open fun listProjections(
        workspaceId: String,
        limit: Int = MAX_MEETINGS,
    ): List<MeetingHistoryRecord> {
        requireWorkspace(workspaceId)
        // With the default limit and MAX_MEETINGS of 500, a caller that asks for 0 or 501 is
        // rejected, not clamped.
        require(limit in 1..MAX_MEETINGS)
        // Counting first makes the read fail with IllegalStateException when the workspace holds
        // more than MAX_MEETINGS rows, instead of silently returning a truncated page.
        check(countMeetings(workspaceId) <= MAX_MEETINGS) {
            "meeting history database exceeds its bounded inventory"
        }
        return listAggregatesBounded(workspaceId, limit)
            .map(MeetingHistoryRoomMapper::toRecord)
    }

    @Query("SELECT COUNT(*) FROM meetings WHERE workspace_id = :workspaceId")
    abstract fun countMeetings(workspaceId: String): Int

    /**
     * Inserts a meeting that is not stored yet, or overwrites it. The only skip is a stale copy of
     * content that is already stored.
     */
    @Transaction
    open fun reconcileProjection(
        record: MeetingHistoryRecord,
        identity: LocalIdentitySnapshot,
    ): ProjectionReconcileOutcome {
        requireWorkspace(identity.workspaceId)
        val current = getAggregate(identity.workspaceId, record.sessionId)
        if (current == null) {
            // No row exists for this session yet, so the whole aggregate is built from the record
            // and the local identity.
            replaceAggregate(MeetingHistoryRoomMapper.toAggregate(record, identity))
            return ProjectionReconcileOutcome.INSERTED
        }
        // An existing session must belong to the same meeting and the same origin device;
        // otherwise the transaction aborts rather than overwriting another device's row.
        require(current.meeting.meetingId == record.meetingId)
        require(current.meeting.originDeviceId == identity.deviceId)
        val sameProjectionContent =
            record.sourceFingerprintSha256 == current.meeting.sourceFingerprintSha256
        // A skip needs both conditions. With equal fingerprints, record time 100 against stored
        // 200 returns STALE_IGNORED, but equal times of 200 still refresh. A different fingerprint
        // always refreshes, even when the record is older.
        if (
            sameProjectionContent &&
            record.updatedAtEpochMs < current.meeting.updatedAtEpochMs
        ) {
            return ProjectionReconcileOutcome.STALE_IGNORED
        }
        // refreshAggregate receives the current aggregate, so it can build on the stored row
        // rather than starting from scratch.
        replaceAggregate(MeetingHistoryRoomMapper.refreshAggregate(record, identity, current))
        return ProjectionReconcileOutcome.REFRESHED
    }

    @Query(
        "DELETE FROM meetings " +
            "WHERE workspace_id = :workspaceId AND session_id = :sessionId",
    )
    internal abstract fun deleteMeetingRow(
        workspaceId: String,
        sessionId: String,
    ): Int

    @Query(
        "DELETE FROM meeting_artifacts " +
            "WHERE meeting_session_id = :sessionId",
    )
    /**
     * Matches on session id only, with no workspace filter.
     */
    internal abstract fun deleteArtifactRows(sessionId: String): Int

    @Transaction
    open fun deleteProjection(
        workspaceId: String,
        sessionId: String,
    ): Boolean {
        requireWorkspace(workspaceId)
        require(MeetingRow.SESSION_ID_PATTERN.matches(sessionId))
        // True only when exactly one row matched, so an unknown session gives false rather than an
        // error.
        return deleteMeetingRow(workspaceId, sessionId) == 1
    }

    /**
     * Updates the meeting title, provided the row still carries
     * [expectedUpdatedAtEpochMs]. Returns false when the meeting is missing
     * or was changed in the meantime.
     */
    @Transaction
    open fun updateTitle(
        workspaceId: String,
        sessionId: String,
        title: String,
        expectedUpdatedAtEpochMs: Long,
        newUpdatedAtEpochMs: Long,
    ): Boolean {
        requireWorkspace(workspaceId)
        require(MeetingRow.SESSION_ID_PATTERN.matches(sessionId))
        // For example, a 121-character or all-whitespace title throws before the database is read.
        require(title.isNotBlank() && title.length <= MAX_TITLE_LENGTH)
        // The new timestamp must be strictly greater than the expected one, so every successful
        // edit moves updated_at_epoch_ms forward.
        require(expectedUpdatedAtEpochMs > 0 && newUpdatedAtEpochMs > expectedUpdatedAtEpochMs)
        val current = getAggregate(workspaceId, sessionId) ?: return false
        // Optimistic concurrency: a row whose timestamp no longer matches is
        // left untouched.
        if (current.meeting.updatedAtEpochMs != expectedUpdatedAtEpochMs) return false
        val expectedMetadataVersion = current.meeting.metadataVersion
        // Math.addExact throws ArithmeticException on Long overflow, which rolls the transaction
        // back.
        val nextMetadataVersion = Math.addExact(expectedMetadataVersion, 1L)
        // The row stores the revision hash of the new metadata alongside the
        // version counter. `updateTitleCas` itself also enforces the
        // version/timestamp CAS.
        val nextMetadataRevisionSha256 = MeetingMetadataRevision.sha256(
            workspaceId = workspaceId,
            originDeviceId = current.meeting.originDeviceId,
            sessionId = sessionId,
            meetingId = current.meeting.meetingId,
            title = title,
            archived = current.meeting.archived,
            metadataVersion = nextMetadataVersion,
        )
        // A result other than one updated row means the version or timestamp changed between the
        // read and the write, and false is returned.
        return updateTitleCas(
            workspaceId = workspaceId,
            sessionId = sessionId,
            title = title,
            nextMetadataVersion = nextMetadataVersion,
            nextMetadataRevisionSha256 = nextMetadataRevisionSha256,
            expectedMetadataVersion = expectedMetadataVersion,
            expectedUpdatedAtEpochMs = expectedUpdatedAtEpochMs,
            newUpdatedAtEpochMs = newUpdatedAtEpochMs,
        ) == 1
    }

    /**
     * Sets (or clears) the archived flag. It uses the same timestamp CAS as
     * [updateTitle], so a stale command cannot overwrite a newer update.
     */
    @Transaction
    open fun setArchived(
        workspaceId: String,
        sessionId: String,
        archived: Boolean,
        expectedUpdatedAtEpochMs: Long,
        newUpdatedAtEpochMs: Long,
    ): Boolean {
        requireWorkspace(workspaceId)
        require(MeetingRow.SESSION_ID_PATTERN.matches(sessionId))
        require(expectedUpdatedAtEpochMs > 0 && newUpdatedAtEpochMs > expectedUpdatedAtEpochMs)
        // A missing meeting returns false, the same result as a lost race.
        val current = getAggregate(workspaceId, sessionId) ?: return false
        // Optimistic concurrency: see updateTitle.
        if (current.meeting.updatedAtEpochMs != expectedUpdatedAtEpochMs) return false
        val expectedMetadataVersion = current.meeting.metadataVersion
        val nextMetadataVersion = Math.addExact(expectedMetadataVersion, 1L)
        // The row stores the revision hash of the new metadata alongside the
        // version counter. `updateArchivedCas` itself also enforces the
        // version CAS and a timestamp CAS.
        val nextMetadataRevisionSha256 = MeetingMetadataRevision.sha256(
            workspaceId = workspaceId,
            originDeviceId = current.meeting.originDeviceId,
            sessionId = sessionId,
            meetingId = current.meeting.meetingId,
            title = current.meeting.title,
            archived = archived,
            metadataVersion = nextMetadataVersion,
        )
        return updateArchivedCas(
            workspaceId = workspaceId,
            sessionId = sessionId,
            archived = archived,
            nextMetadataVersion = nextMetadataVersion,
            nextMetadataRevisionSha256 = nextMetadataRevisionSha256,
            expectedMetadataVersion = expectedMetadataVersion,
            expectedUpdatedAtEpochMs = expectedUpdatedAtEpochMs,
            newUpdatedAtEpochMs = newUpdatedAtEpochMs,
        ) == 1
    }

    /**
     * Without an explicit key, the bootstrap key defaults to legacy_catalog_v1.
     */
    @Transaction
    @Query(
        "SELECT * FROM history_bootstrap_state " +
            "WHERE workspace_id = :workspaceId AND bootstrap_key = :bootstrapKey " +
            "LIMIT 1",
    )
    abstract fun getBootstrapState(
        workspaceId: String,
        bootstrapKey: String = "legacy_catalog_v1",
    ): HistoryBootstrapStateRow?

    @Transaction
    @Query(
        "SELECT * FROM history_bootstrap_receipts " +
            "WHERE workspace_id = :workspaceId AND bootstrap_key = :bootstrapKey",
    )
    abstract fun getBootstrapReceipt(
        workspaceId: String,
        bootstrapKey: String = "legacy_catalog_v1",
    ): HistoryBootstrapReceiptRow?

    @Transaction
    open fun beginLegacyBootstrap(
        workspaceId: String,
        source: LegacyCatalogSource,
        nowEpochMs: Long,
    ): HistoryBootstrapStateRow {
        // Starts the import or retries it, or returns the state unchanged if an import is already
        // running or done for the same source.
        requireWorkspace(workspaceId)
        require(nowEpochMs > 0)
        // OnConflictStrategy.IGNORE keeps an existing state row, so the initial row only lands on
        // the first call for a workspace.
        insertBootstrapStateIfAbsent(
            HistoryBootstrapStateRow.initial(workspaceId, nowEpochMs)
        )
        // After the insert-if-absent, the row must exist; checkNotNull turns its absence into an
        // IllegalStateException.
        val current = checkNotNull(getBootstrapState(workspaceId))
        val currentPhase = HistoryBootstrapPhase.fromWireName(current.phase)
        if (
            currentPhase == HistoryBootstrapPhase.COMPLETE ||
            currentPhase == HistoryBootstrapPhase.IMPORTING
        ) {
            // A completed or running bootstrap must match the source it was
            // started with.
            require(current.sourcePresent == source.present)
            require(current.sourceSchemaVersion == source.schemaVersion)
            require(current.sourceSha256 == source.sha256)
            return current
        }
        // For example, a stored attempt of 31 is allowed and becomes 32, and the next retry then
        // fails this check.
        check(current.attempt < MAX_BOOTSTRAP_ATTEMPTS) {
            "history bootstrap attempt limit reached"
        }
        // A fresh attempt records the new source fingerprint and clears any failure code left by
        // an earlier failure.
        val running = current.copy(
            phase = HistoryBootstrapPhase.IMPORTING.wireName,
            attempt = current.attempt + 1,
            sourcePresent = source.present,
            sourceSchemaVersion = source.schemaVersion,
            sourceSha256 = source.sha256,
            startedAtEpochMs = nowEpochMs,
            updatedAtEpochMs = nowEpochMs,
            failureCode = null,
        )
        // @Update matches by primary key; exactly one row must change, or the transaction aborts.
        check(updateBootstrapState(running) == 1)
        return running
    }

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    internal abstract fun insertBootstrapStateIfAbsent(
        row: HistoryBootstrapStateRow,
    ): Long

    /**
     * Imports the legacy records and seals the bootstrap. This is only allowed while the phase is
     * IMPORTING and the receipt matches the source recorded by beginLegacyBootstrap.
     */
    @Transaction
    open fun completeLegacyBootstrap(
        records: List<MeetingHistoryRecord>,
        identity: LocalIdentitySnapshot,
        receipt: HistoryBootstrapReceiptRow,
    ) {
        requireWorkspace(identity.workspaceId)
        require(receipt.workspaceId == identity.workspaceId)
        require(records.size <= MAX_MEETINGS)
        // Duplicate session ids or meeting ids in the batch are rejected before anything is
        // written.
        require(records.map { it.sessionId }.distinct().size == records.size)
        require(records.map { it.meetingId }.distinct().size == records.size)
        // The receipt's counts must agree with the records being imported.
        require(receipt.sourceRecordCount == records.size)
        require(receipt.importedRecordCount == records.size)
        require(receipt.rejectedRecordCount == 0)
        // An absent source may only come with an empty record list.
        require(receipt.sourcePresent || records.isEmpty())
        val current = checkNotNull(getBootstrapState(identity.workspaceId))
        check(
            HistoryBootstrapPhase.fromWireName(current.phase) ==
                HistoryBootstrapPhase.IMPORTING
        )
        require(current.sourcePresent == receipt.sourcePresent)
        require(current.sourceSchemaVersion == receipt.sourceSchemaVersion)
        require(current.sourceSha256 == receipt.sourceSha256)
        // The start time was set when the phase became IMPORTING, so checkNotNull is expected to
        // pass here.
        require(receipt.completedAtEpochMs >= checkNotNull(current.startedAtEpochMs))
        // Each record overwrites any meeting stored under its session, through the same path as a
        // first insert.
        records.forEach { record ->
            replaceAggregate(MeetingHistoryRoomMapper.toAggregate(record, identity))
        }
        // OnConflictStrategy.ABORT makes a second receipt for the same key throw, which undoes the
        // records written above.
        insertBootstrapReceipt(receipt)
        check(
            updateBootstrapState(
                current.copy(
                    phase = HistoryBootstrapPhase.COMPLETE.wireName,
                    updatedAtEpochMs = receipt.completedAtEpochMs,
                ),
            ) == 1,
        )
    }

    @Insert(onConflict = OnConflictStrategy.ABORT)
    internal abstract fun insertBootstrapReceipt(
        row: HistoryBootstrapReceiptRow,
    )

    /**
     * Marks the running import as FAILED with a code that must match FAILURE_CODE_PATTERN. A later
     * beginLegacyBootstrap call may retry it until the attempt limit.
     */
    @Transaction
    open fun failLegacyBootstrap(
        workspaceId: String,
        failureCode: String,
        nowEpochMs: Long,
    ) {
        requireWorkspace(workspaceId)
        require(HistoryBootstrapStateRow.FAILURE_CODE_PATTERN.matches(failureCode))
        require(nowEpochMs > 0)
        val current = checkNotNull(getBootstrapState(workspaceId))
        check(
            HistoryBootstrapPhase.fromWireName(current.phase) ==
                HistoryBootstrapPhase.IMPORTING
        )
        // The failure time cannot be earlier than the start of the current attempt.
        require(nowEpochMs >= checkNotNull(current.startedAtEpochMs))
        check(
            updateBootstrapState(
                current.copy(
                    phase = HistoryBootstrapPhase.FAILED.wireName,
                    updatedAtEpochMs = nowEpochMs,
                    failureCode = failureCode,
                ),
            ) == 1,
        )
    }

    @Update
    internal abstract fun updateBootstrapState(
        row: HistoryBootstrapStateRow,
    ): Int

    /**
     * The WHERE clause repeats the version and timestamp checks, so a concurrent writer between
     * read and write leaves zero rows updated.
     */
    @Query(
        "UPDATE meetings " +
            "SET archived = :archived, " +
            "metadata_version = :nextMetadataVersion, " +
            "metadata_revision_sha256 = :nextMetadataRevisionSha256, " +
            "updated_at_epoch_ms = :newUpdatedAtEpochMs " +
            "WHERE workspace_id = :workspaceId " +
            "AND session_id = :sessionId " +
            "AND metadata_version = :expectedMetadataVersion " +
            "AND updated_at_epoch_ms = :expectedUpdatedAtEpochMs",
    )
    internal abstract fun updateArchivedCas(
        workspaceId: String,
        sessionId: String,
        archived: Boolean,
        nextMetadataVersion: Long,
        nextMetadataRevisionSha256: String,
        expectedMetadataVersion: Long,
        expectedUpdatedAtEpochMs: Long,
        newUpdatedAtEpochMs: Long,
    ): Int

    /**
     * Same compare-and-set shape as updateArchivedCas, but it sets the title.
     */
    @Query(
        "UPDATE meetings " +
            "SET title = :title, " +
            "metadata_version = :nextMetadataVersion, " +
            "metadata_revision_sha256 = :nextMetadataRevisionSha256, " +
            "updated_at_epoch_ms = :newUpdatedAtEpochMs " +
            "WHERE workspace_id = :workspaceId " +
            "AND session_id = :sessionId " +
            "AND metadata_version = :expectedMetadataVersion " +
            "AND updated_at_epoch_ms = :expectedUpdatedAtEpochMs",
    )
    internal abstract fun updateTitleCas(
        workspaceId: String,
        sessionId: String,
        title: String,
        nextMetadataVersion: Long,
        nextMetadataRevisionSha256: String,
        expectedMetadataVersion: Long,
        expectedUpdatedAtEpochMs: Long,
        newUpdatedAtEpochMs: Long,
    ): Int

    /**
     * OnConflictStrategy.REPLACE overwrites an existing meeting row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    internal abstract fun upsertMeeting(row: MeetingRow)

    /**
     * Artifacts are inserted with ABORT; replaceAggregate deletes the old rows first, so conflicts
     * here come only from duplicates within the new list.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    internal abstract fun insertArtifacts(rows: List<MeetingArtifactRow>)

    /**
     * Writes the meeting row and replaces all of its artifact rows.
     */
    private fun replaceAggregate(aggregate: MeetingAggregate) {
        upsertMeeting(aggregate.meeting)
        // Old artifacts are removed before inserting, so the stored set is exactly the aggregate's
        // list, and an empty list leaves none.
        deleteArtifactRows(aggregate.meeting.sessionId)
        // The insert is skipped for an empty list, which avoids a call with no rows.
        if (aggregate.artifacts.isNotEmpty()) {
            insertArtifacts(aggregate.artifacts)
        }
    }

    private fun requireWorkspace(workspaceId: String) {
        // Workspace ids are checked against MeetingRow.MEETING_ID_PATTERN.
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
    }

    companion object {
        /**
         * This is the inventory bound that listProjections and completeLegacyBootstrap enforce.
         */
        const val MAX_MEETINGS = 500
    }
}
