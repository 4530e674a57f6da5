/*
 * Applies an optimistic-concurrency metadata edit to a local meeting and, in one Room transaction,
 * records the matching sync revision, device sequence, operation and queued outbox entry. Both
 * public methods delegate to mutate and supply only the DAO compare-and-set call. mutate checks
 * the meeting's stored state, creates a version-0 sync anchor and head the first time, runs the
 * edit, then chains a new sync revision onto the head and advances it. Any failed require, check
 * or addExact throws, so runInTransaction rolls back every insert made so far.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.capture.Uuid7
import ai.ogin.voice.history.MeetingHistoryStatus
import ai.ogin.voice.history.db.MeetingHistoryRoomDatabase
import ai.ogin.voice.history.db.MeetingMetadataRevision
import ai.ogin.voice.identity.LocalIdentitySnapshot
import ai.ogin.voice.sync.MeetingMetadataSyncRevision
import ai.ogin.voice.sync.SyncEntityKind
import ai.ogin.voice.sync.SyncOperation
import java.time.Instant

/**
 * Produces a durable canonical outbox operation in the same Room transaction as a registry mutation.
 */
class AndroidSyncOutboxRepository(
    private val database: MeetingHistoryRoomDatabase,
    private val operationId: (nowEpochMs: Long) -> String = { Uuid7.new(it) },
) {
    // Title edits pass forbidActive = false, so they are allowed even while the meeting is
    // recording, paused, processing or needs recovery.
    fun updateTitleAndEnqueue(
        identity: LocalIdentitySnapshot,
        sessionId: String,
        title: String,
        expectedUpdatedAtEpochMs: Long,
        nowEpochMs: Long,
    ): AndroidSyncMutationResult = mutate(
        identity,
        sessionId,
        expectedUpdatedAtEpochMs,
        nowEpochMs,
        forbidActive = false,
    ) { workspaceId, nextUpdatedAt ->
        database.meetingHistory().updateTitle(
            workspaceId = workspaceId,
            sessionId = sessionId,
            title = title,
            expectedUpdatedAtEpochMs = expectedUpdatedAtEpochMs,
            newUpdatedAtEpochMs = nextUpdatedAt,
        )
    }

    // Archiving throws IllegalStateException while the meeting's status is one of ACTIVE_STATUSES.
    fun setArchivedAndEnqueue(
        identity: LocalIdentitySnapshot,
        sessionId: String,
        archived: Boolean,
        expectedUpdatedAtEpochMs: Long,
        nowEpochMs: Long,
    ): AndroidSyncMutationResult = mutate(
        identity,
        sessionId,
        expectedUpdatedAtEpochMs,
        nowEpochMs,
        forbidActive = true,
    ) { workspaceId, nextUpdatedAt ->
        database.meetingHistory().setArchived(
            workspaceId = workspaceId,
            sessionId = sessionId,
            archived = archived,
            expectedUpdatedAtEpochMs = expectedUpdatedAtEpochMs,
            newUpdatedAtEpochMs = nextUpdatedAt,
        )
    }

    // The mutation lambda receives the workspace id and the new updatedAt value, and must return
    // true only when its compare-and-set matched a row; false aborts the transaction.
    private fun mutate(
        identity: LocalIdentitySnapshot,
        sessionId: String,
        expectedUpdatedAtEpochMs: Long,
        nowEpochMs: Long,
        forbidActive: Boolean,
        mutation: (String, Long) -> Boolean,
    ): AndroidSyncMutationResult = database.runInTransaction<AndroidSyncMutationResult> {
        // Timestamps of zero or below are rejected before any read, because nowEpochMs becomes the
        // operation time and the outbox time.
        require(nowEpochMs > 0)
        val history = database.meetingHistory()
        val sync = database.sync()
        // A missing meeting, a meeting from another device or a stale expectedUpdatedAtEpochMs
        // each throws IllegalArgumentException, so edits are enqueued only by the originating
        // device and only against the version the caller last saw.
        val before = requireNotNull(history.getAggregate(identity.workspaceId, sessionId))
        require(before.meeting.originDeviceId == identity.deviceId)
        require(before.meeting.updatedAtEpochMs == expectedUpdatedAtEpochMs)
        // The stored revision hash must equal a fresh hash of the current fields, which rejects a
        // row whose metadata changed while its hash stayed the same.
        require(
            before.meeting.metadataRevisionSha256 == MeetingMetadataRevision.sha256(
                workspaceId = before.meeting.workspaceId,
                originDeviceId = before.meeting.originDeviceId,
                sessionId = before.meeting.sessionId,
                meetingId = before.meeting.meetingId,
                title = before.meeting.title,
                archived = before.meeting.archived,
                metadataVersion = before.meeting.metadataVersion,
            ),
        )
        check(!(forbidActive && before.meeting.statusWireName in ACTIVE_STATUSES)) {
            "active or recovery meeting cannot be synchronized"
        }
        // On the first sync edit no head exists, so an anchor at sync version 0 with no parent is
        // built from the current title and archived flag, then stored, read back and compared. A
        // head pointing at the anchor and at the current projection is inserted after it.
        val head = sync.getSyncMeetingMetadataHead(identity.workspaceId, before.meeting.meetingId) ?: run {
            val anchor = MeetingMetadataSyncRevision.create(
                identity.workspaceId,
                before.meeting.meetingId,
                0L,
                null,
                before.meeting.title,
                before.meeting.archived,
            )
            sync.insertSyncMeetingMetadataRevision(SyncMeetingMetadataRevisionRow.from(anchor))
            val storedAnchor = sync.getSyncMeetingMetadataRevision(identity.workspaceId, anchor.revisionSha256)
            check(storedAnchor?.toRevision() == anchor) { "stored sync anchor differs from canonical anchor" }
            sync.ensureMeetingMetadataProjectionEvidence(before.meeting)
            SyncMeetingMetadataHeadRow(
                identity.workspaceId,
                before.meeting.meetingId,
                0L,
                anchor.revisionSha256,
                before.meeting.metadataVersion,
                before.meeting.metadataRevisionSha256,
            ).also(sync::insertSyncMeetingMetadataHead)
        }
        // Whether the head was just created or already existed, it must resolve to stored evidence
        // and agree with the meeting's current metadata version and hash.
        require(sync.hasValidMeetingMetadataHeadEvidence(head)) {
            "sync metadata head does not resolve to exact canonical evidence"
        }
        require(sync.hasConsistentMeetingMetadataProjection(head, before.meeting)) {
            "sync metadata head does not match the current local projection"
        }
        require(head.projectionVersion == before.meeting.metadataVersion)
        require(head.projectionRevisionSha256 == before.meeting.metadataRevisionSha256)
        // updatedAt must strictly increase even when the clock lags: expected 1000 with now 900
        // gives 1001, while now 5000 gives 5000. addExact throws on overflow.
        val nextUpdatedAt = maxOf(nowEpochMs, Math.addExact(expectedUpdatedAtEpochMs, 1L))
        check(mutation(identity.workspaceId, nextUpdatedAt)) { "metadata compare-and-set failed" }
        val after = requireNotNull(history.getAggregate(identity.workspaceId, sessionId))
        // After the edit, the metadata version must have risen by exactly one and the hash must
        // match the new fields, which shows the DAO update did what the revision chain assumes.
        require(after.meeting.metadataVersion == Math.addExact(before.meeting.metadataVersion, 1L))
        require(after.meeting.updatedAtEpochMs == nextUpdatedAt)
        require(
            after.meeting.metadataRevisionSha256 == MeetingMetadataRevision.sha256(
                workspaceId = after.meeting.workspaceId,
                originDeviceId = after.meeting.originDeviceId,
                sessionId = after.meeting.sessionId,
                meetingId = after.meeting.meetingId,
                title = after.meeting.title,
                archived = after.meeting.archived,
                metadataVersion = after.meeting.metadataVersion,
            ),
        )
        // Records the post-edit local metadata as a revision row, which is read back by its hash
        // before returning.
        val revision = MeetingMetadataRevisionRow(
            after.meeting.workspaceId,
            after.meeting.meetingId,
            after.meeting.metadataVersion,
            after.meeting.metadataRevisionSha256,
            after.meeting.originDeviceId,
            after.meeting.sessionId,
            after.meeting.title,
            after.meeting.archived,
            after.meeting.updatedAtEpochMs,
        )
        sync.insertRevision(revision)
        // The new sync revision sits one version above the head and names the head's revision as
        // its parent, so revisions form a chain back to the version-0 anchor.
        val syncRevision = MeetingMetadataSyncRevision.create(
            identity.workspaceId,
            after.meeting.meetingId,
            Math.addExact(head.syncVersion, 1L),
            head.revisionSha256,
            after.meeting.title,
            after.meeting.archived,
        )
        sync.insertSyncMeetingMetadataRevision(SyncMeetingMetadataRevisionRow.from(syncRevision))
        val storedRevision = sync.getSyncMeetingMetadataRevision(identity.workspaceId, syncRevision.revisionSha256)
        check(storedRevision?.toRevision() == syncRevision) { "stored sync revision differs from canonical revision" }
        // Seeding the counter at 0 gives a device's first operation sequence 1. advanceSequence is
        // a compare-and-set that must change exactly one row, so a concurrent advance aborts the
        // transaction.
        sync.insertSequenceIfAbsent(SyncDeviceSequenceRow(identity.workspaceId, identity.deviceId, 0L))
        val previousSequence = requireNotNull(
            sync.getLastSequence(identity.workspaceId, identity.deviceId),
        )
        val nextSequence = Math.addExact(previousSequence, 1L)
        check(sync.advanceSequence(identity.workspaceId, identity.deviceId, previousSequence, nextSequence) == 1)
        // The operation's base version is the head's old sync version and it carries the new
        // revision hash. Its id comes from operationId, which by default is a Uuid7 for
        // nowEpochMs.
        val operation = SyncOperation.create(
            operationId(nowEpochMs),
            identity.workspaceId,
            identity.deviceId,
            nextSequence,
            SyncEntityKind.MEETING_METADATA,
            after.meeting.meetingId,
            head.syncVersion,
            Instant.ofEpochMilli(nowEpochMs),
            syncRevision.revisionSha256,
        )
        sync.insertOperation(operation.toRow())
        // The outbox entry starts with status queued and with nowEpochMs in both time fields.
        sync.insertOutbox(SyncOutboxStateRow(operation.operationId, "queued", 0, nowEpochMs, nowEpochMs))
        // The head moves only if it still holds all four old values, so a concurrent writer makes
        // the update count differ from 1 and the whole transaction rolls back.
        check(
            sync.advanceSyncMeetingMetadataHead(
                identity.workspaceId,
                after.meeting.meetingId,
                head.syncVersion,
                head.revisionSha256,
                head.projectionVersion,
                head.projectionRevisionSha256,
                syncRevision.metadataVersion,
                syncRevision.revisionSha256,
                after.meeting.metadataVersion,
                after.meeting.metadataRevisionSha256,
            ) == 1,
        ) { "sync metadata head compare-and-set failed" }
        // Final read-backs confirm the revision, the operation hash and the queued outbox state
        // before the operation and its sync revision hash are returned.
        require(sync.getRevision(revision.revisionSha256) == revision)
        require(sync.getOperation(operation.operationId)?.operationSha256 == operation.operationSha256)
        require(sync.getOutbox(operation.operationId)?.status == "queued")
        AndroidSyncMutationResult(operation, syncRevision.revisionSha256)
    }

    // ACTIVE_STATUSES holds the wire names of the statuses during which archiving is refused.
    private companion object {
        val ACTIVE_STATUSES = setOf(
            MeetingHistoryStatus.RECORDING.wireName,
            MeetingHistoryStatus.PAUSED.wireName,
            MeetingHistoryStatus.PROCESSING.wireName,
            MeetingHistoryStatus.RECOVERY_NEEDED.wireName,
        )
    }
}
