/*
 * Implements meeting history persistence over the Room database's meeting-history DAO, scoped by
 * the identity's workspace id. A one-time bootstrap imports a prepared legacy catalog and writes a
 * state row and a receipt that later calls cross-check against each other and the catalog
 * descriptor. Listing, lookup and reconcile go straight to the DAO, while title and archive edits
 * go through the sync outbox repository.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.history.MeetingHistoryRecord
import ai.ogin.voice.identity.LocalIdentitySnapshot
import ai.ogin.voice.sync.db.AndroidSyncOutboxRepository

internal class DaoRoomMeetingHistoryPersistence(
    private val database: MeetingHistoryRoomDatabase,
) : RoomMeetingHistoryPersistence {
    /**
     * The DAO is obtained once and shared by every method.
     */
    private val dao = database.meetingHistory()

    override fun hasCompletedBootstrap(identity: LocalIdentitySnapshot): Boolean {
        val state = dao.getBootstrapState(identity.workspaceId)
        val receipt = dao.getBootstrapReceipt(identity.workspaceId)
        // No state and no receipt means the bootstrap never began; a receipt without a state fails
        // the next require.
        if (state == null && receipt == null) return false
        require(state != null)
        // Any phase other than complete must have no receipt yet; an unknown phase string throws
        // from fromWireName.
        if (HistoryBootstrapPhase.fromWireName(state.phase) != HistoryBootstrapPhase.COMPLETE) {
            require(receipt == null)
            return false
        }
        // A complete bootstrap needs a receipt matching the state's workspace and source fields,
        // with every source record imported and none rejected; any mismatch throws
        // IllegalArgumentException instead of returning false.
        require(receipt != null)
        require(state.workspaceId == identity.workspaceId)
        require(receipt.workspaceId == identity.workspaceId)
        require(state.sourcePresent == receipt.sourcePresent)
        require(state.sourceSchemaVersion == receipt.sourceSchemaVersion)
        require(state.sourceSha256 == receipt.sourceSha256)
        require(receipt.importedRecordCount == receipt.sourceRecordCount)
        require(receipt.rejectedRecordCount == 0)
        return true
    }

    override fun ensureBootstrap(
        identity: LocalIdentitySnapshot,
        source: PreparedLegacyCatalog,
        nowEpochMs: Long,
    ): RoomMeetingHistoryBootstrapStatus {
        val descriptor = source.descriptor()
        val state = dao.getBootstrapState(identity.workspaceId)
        val receipt = dao.getBootstrapReceipt(identity.workspaceId)
        // When already complete, both rows must match the current catalog descriptor; a changed
        // catalog throws rather than re-importing.
        if (state?.phase == HistoryBootstrapPhase.COMPLETE.wireName) {
            checkNotNull(receipt)
            require(state.workspaceId == identity.workspaceId)
            require(receipt.workspaceId == identity.workspaceId)
            require(state.sourcePresent == descriptor.present)
            require(state.sourceSchemaVersion == descriptor.schemaVersion)
            require(state.sourceSha256 == descriptor.sha256)
            require(receipt.sourcePresent == descriptor.present)
            require(receipt.sourceSchemaVersion == descriptor.schemaVersion)
            require(receipt.sourceSha256 == descriptor.sha256)
            return RoomMeetingHistoryBootstrapStatus.ALREADY_COMPLETE
        }
        // Any unfinished or absent phase must have no receipt, else IllegalStateException.
        check(receipt == null) { "bootstrap receipt exists before completion" }

        val importing = dao.beginLegacyBootstrap(identity.workspaceId, descriptor, nowEpochMs)
        // Completion time never precedes the recorded start: with now at 1,000 and a start of
        // 1,500 it is 1,500.
        val completedAt = maxOf(nowEpochMs, checkNotNull(importing.startedAtEpochMs))
        // A missing catalog still completes, with zero records and a receipt counting zero.
        val records = when (source) {
            is PreparedLegacyCatalog.Present -> source.decoded.records
            PreparedLegacyCatalog.Missing -> emptyList()
        }
        dao.completeLegacyBootstrap(
            records = records,
            identity = identity,
            receipt = HistoryBootstrapReceiptRow(
                workspaceId = identity.workspaceId,
                bootstrapKey = "legacy_catalog_v1",
                sourcePresent = descriptor.present,
                sourceSchemaVersion = descriptor.schemaVersion,
                sourceSha256 = descriptor.sha256,
                sourceRecordCount = records.size,
                importedRecordCount = records.size,
                rejectedRecordCount = 0,
                completedAtEpochMs = completedAt,
            ),
        )
        // The status tells callers whether records came from a catalog or the source was absent.
        return when (source) {
            is PreparedLegacyCatalog.Present -> RoomMeetingHistoryBootstrapStatus.IMPORTED
            PreparedLegacyCatalog.Missing -> RoomMeetingHistoryBootstrapStatus.MISSING_SOURCE
        }
    }

    override fun list(workspaceId: String, limit: Int): List<MeetingHistoryRecord> =
        dao.listProjections(workspaceId, limit)

    override fun get(workspaceId: String, sessionId: String): MeetingHistoryRecord? =
        dao.getProjection(workspaceId, sessionId)
    override fun reconcile(
        identity: LocalIdentitySnapshot,
        records: List<MeetingHistoryRecord>,
    ): RoomMeetingHistoryReconcileResult {
        var inserted = 0
        var refreshed = 0
        var stale = 0
        // Each record is reconciled by its own DAO call and counted by outcome, so the three
        // totals always sum to the record count.
        records.forEach { record ->
            when (dao.reconcileProjection(record, identity)) {
                ProjectionReconcileOutcome.INSERTED -> inserted++
                ProjectionReconcileOutcome.REFRESHED -> refreshed++
                ProjectionReconcileOutcome.STALE_IGNORED -> stale++
            }
        }
        return RoomMeetingHistoryReconcileResult(inserted, refreshed, stale)
    }

    override fun updateTitle(
        identity: LocalIdentitySnapshot,
        sessionId: String,
        title: String,
        expectedUpdatedAtEpochMs: Long,
        newUpdatedAtEpochMs: Long,
    ): Boolean {
        // The edit and its outbox entry go through a new outbox repository on the same database,
        // given the expected and new update times.
        AndroidSyncOutboxRepository(database).updateTitleAndEnqueue(
            identity, sessionId, title, expectedUpdatedAtEpochMs, newUpdatedAtEpochMs,
        )
        // True is returned whenever the repository call returns without throwing.
        return true
    }

    override fun setArchived(
        identity: LocalIdentitySnapshot,
        sessionId: String,
        archived: Boolean,
        expectedUpdatedAtEpochMs: Long,
        newUpdatedAtEpochMs: Long,
    ): Boolean {
        AndroidSyncOutboxRepository(database).setArchivedAndEnqueue(
            identity, sessionId, archived, expectedUpdatedAtEpochMs, newUpdatedAtEpochMs,
        )
        return true
    }

    override fun close() { database.close() }
}
