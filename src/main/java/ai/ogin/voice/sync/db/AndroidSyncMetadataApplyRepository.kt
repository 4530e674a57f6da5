/*
 * Applies one staged remote meeting-metadata operation from the sync inbox to local meeting
 * history, all inside a single Room transaction. apply validates its inputs and loads the staged
 * operation and its inbox state. It then either re-confirms an earlier APPLIED or CONFLICT
 * outcome, records a new conflict through conflict, or advances the meeting row, its projection
 * revision, the sync revision and the sync head by compare-and-set before writing an apply
 * receipt. createAnchor seeds a version-0 sync head for a meeting that has none. Every write is
 * read back and checked, and any thrown exception rolls back the transaction and becomes
 * STORAGE_FAILED.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.MeetingHistoryStatus
import ai.ogin.voice.history.db.MeetingHistoryRoomDatabase
import ai.ogin.voice.history.db.MeetingMetadataRevision
import ai.ogin.voice.history.db.MeetingRow
import ai.ogin.voice.sync.MeetingMetadataSyncRevision
import ai.ogin.voice.sync.SyncEntityKind
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.Locale

/**
 * Holds only the Room database; each apply call opens its own transaction, so no state carries
 * over between calls.
 */
internal class AndroidSyncMetadataApplyRepository(
    private val database: MeetingHistoryRoomDatabase,
) {
    /**
     * Returns Success with APPLIED, EXACT_REPLAY or CONFLICT, or Failed with a reason. A repeated
     * call for an operation already APPLIED returns EXACT_REPLAY only while every stored receipt
     * still agrees. A repeated call for one already in CONFLICT returns CONFLICT again under the
     * same condition.
     */
    fun apply(
        workspaceId: String,
        operationId: String,
        appliedAt: Instant,
    ): SyncMetadataApplyResult {
        // The workspace id must match the same pattern used for meeting ids, and anything else is
        // rejected before the database is touched.
        if (!MeetingRow.MEETING_ID_PATTERN.matches(workspaceId)) {
            return SyncMetadataApplyResult.Failed(SyncMetadataApplyFailure.INVALID_WORKSPACE)
        }
        // appliedAt is formatted once here, so every receipt written in this call carries the same
        // UTC string. Sub-microsecond nanos, or a year outside 1 to 9999, yield null and
        // INVALID_TIMESTAMP.
        val appliedAtCanonical = canonicalTimestamp(appliedAt)
            ?: return SyncMetadataApplyResult.Failed(SyncMetadataApplyFailure.INVALID_TIMESTAMP)
        // Any exception inside the transaction is reported as STORAGE_FAILED after the writes of
        // this call are rolled back. This includes the check failures and the Math.addExact
        // overflow below.
        return try {
            // Leaving the lambda with return@runInTransaction ends the transaction normally, so
            // conflict receipts and state changes written before such a return are committed.
            database.runInTransaction<SyncMetadataApplyResult> {
                val dao = database.sync()
                // An operation that was never staged in the inbox for this workspace is reported
                // as NOT_STAGED.
                val operationRow = dao.getInboxOperation(workspaceId, operationId)
                    ?: return@runInTransaction SyncMetadataApplyResult.Failed(
                        SyncMetadataApplyFailure.NOT_STAGED,
                    )
                val operation = operationRow.toOperation()
                // Only live metadata edits whose origin workspace equals workspaceId are handled.
                // A tombstone or any other entity kind is refused before any write.
                if (operation.originWorkspaceId != workspaceId ||
                    operation.entityKind != SyncEntityKind.MEETING_METADATA ||
                    operation.tombstone
                ) {
                    return@runInTransaction SyncMetadataApplyResult.Failed(
                        SyncMetadataApplyFailure.UNSUPPORTED_ENTITY_KIND,
                    )
                }
                // The inbox state row carries the status that picks the branch below, and its
                // absence is treated like an unstaged operation.
                val state = dao.getInboxState(workspaceId, operationId)
                    ?: return@runInTransaction SyncMetadataApplyResult.Failed(
                        SyncMetadataApplyFailure.NOT_STAGED,
                    )
                // Already applied: only an exact, fully consistent replay is reported as success.
                if (state.status == SyncInboxStatus.APPLIED.wireValue) {
                    // All evidence is loaded up front with nullable lookups, so a missing row
                    // makes the final condition false instead of throwing.
                    val receipt = dao.getInboxApplyReceipt(workspaceId, operationId)
                    val incoming = dao.getInboxMeetingMetadataRevision(workspaceId, operationId)
                        ?.toRevision()
                    // The sync revision is looked up by the hash named in the operation, and it
                    // must equal the inbox copy field for field.
                    val storedRevision = operation.entityRevisionSha256
                        ?.let { dao.getSyncMeetingMetadataRevision(workspaceId, it) }
                        ?.toRevision()
                    // The projection revision named by the receipt must exist in this workspace
                    // and describe the same meeting, version, title and archived flag as the
                    // incoming revision.
                    val receiptProjection = receipt
                        ?.projectionRevisionSha256
                        ?.let { dao.getRevisionForWorkspace(workspaceId, it) }
                    val currentHead = dao.getSyncMeetingMetadataHead(
                        workspaceId,
                        operation.entityId,
                    )
                    val currentMeeting = dao.getMeetingById(workspaceId, operation.entityId)
                    // The meeting row must still agree with its sync head, so a replay is not
                    // reported as success after the local state has drifted.
                    val currentProjectionIntact = currentHead != null &&
                        currentMeeting != null &&
                        dao.hasConsistentMeetingMetadataProjection(currentHead, currentMeeting)
                    // The current head must also vouch for the incoming revision hash through the
                    // DAO lineage check. Both intact flags are false when the head is missing.
                    val currentLineageIntact = currentHead != null &&
                        incoming != null &&
                        dao.hasRevisionInValidMeetingMetadataHeadLineage(
                            currentHead,
                            incoming.revisionSha256,
                        )
                    // Any mismatch is reported as STORAGE_FAILED rather than success, including a
                    // conflict receipt existing alongside the apply receipt.
                    return@runInTransaction if (
                        receipt?.operationSha256 == operation.operationSha256 &&
                        receipt.revisionSha256 == operation.entityRevisionSha256 &&
                        receipt.baseVersion == operation.baseVersion &&
                        receipt.resultVersion == operation.resultVersion &&
                        incoming != null &&
                        storedRevision == incoming &&
                        receiptProjection != null &&
                        receiptProjection.workspaceId == workspaceId &&
                        receiptProjection.meetingId == operation.entityId &&
                        receiptProjection.metadataVersion == receipt.projectionVersion &&
                        receiptProjection.title == incoming.title &&
                        receiptProjection.archived == incoming.archived &&
                        currentProjectionIntact &&
                        currentLineageIntact &&
                        dao.getInboxConflictReceipt(workspaceId, operationId) == null
                    ) {
                        SyncMetadataApplyResult.Success(
                            SyncMetadataApplyOutcome.EXACT_REPLAY,
                        )
                    } else {
                        SyncMetadataApplyResult.Failed(SyncMetadataApplyFailure.STORAGE_FAILED)
                    }
                }
                // Already in conflict: the stored receipt must still match the operation and its reason.
                if (state.status == SyncInboxStatus.CONFLICT.wireValue) {
                    // CONFLICT is repeated only under four conditions. The receipt must still
                    // describe this operation, the inbox revision hash must match it, and the
                    // reason-specific evidence must hold. No apply receipt may exist.
                    val conflict = dao.getInboxConflictReceipt(workspaceId, operationId)
                    val incoming = dao.getInboxMeetingMetadataRevision(workspaceId, operationId)
                    return@runInTransaction if (
                        conflict?.operationSha256 == operation.operationSha256 &&
                        conflict.incomingRevisionSha256 == operation.entityRevisionSha256 &&
                        conflict.incomingBaseVersion == operation.baseVersion &&
                        conflict.incomingResultVersion == operation.resultVersion &&
                        incoming?.revisionSha256 == conflict.incomingRevisionSha256 &&
                        conflictMatchesReason(dao, conflict, incoming) &&
                        dao.getInboxApplyReceipt(workspaceId, operationId) == null
                    ) {
                        SyncMetadataApplyResult.Success(SyncMetadataApplyOutcome.CONFLICT)
                    } else {
                        SyncMetadataApplyResult.Failed(SyncMetadataApplyFailure.STORAGE_FAILED)
                    }
                }
                // Quarantine with this exact terminal reason maps to its own failure. Every other
                // non-STAGED status, including other quarantines, falls through to STORAGE_FAILED
                // below.
                if (state.status == SyncInboxStatus.QUARANTINED.wireValue &&
                    state.terminalReason == "legacy_missing_revision_content"
                ) {
                    return@runInTransaction SyncMetadataApplyResult.Failed(
                        SyncMetadataApplyFailure.LEGACY_MISSING_REVISION_CONTENT,
                    )
                }
                if (state.status != SyncInboxStatus.STAGED.wireValue) {
                    return@runInTransaction SyncMetadataApplyResult.Failed(
                        SyncMetadataApplyFailure.STORAGE_FAILED,
                    )
                }
                // A staged operation without its metadata revision row cannot be applied and is
                // reported as UNSUPPORTED_ENTITY_KIND.
                val incomingRow = dao.getInboxMeetingMetadataRevision(workspaceId, operationId)
                    ?: return@runInTransaction SyncMetadataApplyResult.Failed(
                        SyncMetadataApplyFailure.UNSUPPORTED_ENTITY_KIND,
                    )
                val incoming = incomingRow.toRevision()
                // The operation envelope and its revision content must agree on hash, meeting and
                // result version. A mismatch throws and ends as STORAGE_FAILED.
                check(operation.entityRevisionSha256 == incoming.revisionSha256)
                check(operation.entityId == incoming.meetingId)
                check(operation.resultVersion == incoming.metadataVersion)
                // A meeting missing locally is recorded as a MEETING_NOT_FOUND conflict with null
                // local version and hash, which conflictMatchesReason later requires.
                val meeting = dao.getMeetingById(workspaceId, incoming.meetingId)
                if (meeting == null) {
                    return@runInTransaction conflict(
                        dao = dao,
                        operation = operationRow,
                        incoming = incomingRow,
                        reason = SyncInboxConflictReason.MEETING_NOT_FOUND,
                        localVersion = null,
                        localRevisionSha256 = null,
                        recordedAt = appliedAtCanonical,
                    )
                }

                // A meeting with no sync head gets a version-0 anchor built from its current title
                // and archived flag. The first remote edit then needs base version 0 and the
                // anchor hash as its base.
                val head = dao.getSyncMeetingMetadataHead(workspaceId, incoming.meetingId)
                    ?: createAnchor(dao, meeting)
                // The head, whether loaded or just created, must resolve to stored evidence before
                // it is compared against the operation.
                check(dao.hasValidMeetingMetadataHeadEvidence(head)) {
                    "sync metadata head does not resolve to exact canonical evidence"
                }
                // The incoming revision is already the current head: record it as an exact replay.
                if (
                    head.syncVersion == operation.resultVersion &&
                    head.revisionSha256 == incoming.revisionSha256 &&
                    head.projectionVersion == meeting.metadataVersion &&
                    head.projectionRevisionSha256 == meeting.metadataRevisionSha256 &&
                    meeting.title == incoming.title &&
                    meeting.archived == incoming.archived &&
                    dao.getSyncMeetingMetadataRevision(workspaceId, incoming.revisionSha256)
                        ?.toRevision() == incoming
                ) {
                    // The head already points at this revision with a matching projection, so the
                    // meeting row is not written. Only a receipt referencing the existing
                    // projection is stored, and the state moves from STAGED to APPLIED.
                    val replayReceipt = SyncInboxApplyReceiptRow(
                        workspaceId = workspaceId,
                        operationId = operationId,
                        operationSha256 = operation.operationSha256,
                        revisionSha256 = incoming.revisionSha256,
                        baseVersion = operation.baseVersion,
                        resultVersion = operation.resultVersion,
                        projectionVersion = head.projectionVersion,
                        projectionRevisionSha256 = head.projectionRevisionSha256,
                        appliedAtUtc = appliedAtCanonical,
                    )
                    dao.insertInboxApplyReceipt(replayReceipt)
                    // Reading the receipt back and comparing it makes any stored row that differs
                    // from the one just built abort the transaction.
                    val storedReceipt = dao.getInboxApplyReceipt(workspaceId, operationId)
                    check(storedReceipt == replayReceipt)
                    // advanceInboxState is a compare-and-set on status. A count other than 1 means
                    // the row was no longer STAGED, and the check aborts everything.
                    check(
                        dao.advanceInboxState(
                            workspaceId = workspaceId,
                            operationId = operationId,
                            expectedStatus = SyncInboxStatus.STAGED.wireValue,
                            nextStatus = SyncInboxStatus.APPLIED.wireValue,
                        ) == 1,
                    )
                    return@runInTransaction SyncMetadataApplyResult.Success(
                        SyncMetadataApplyOutcome.EXACT_REPLAY,
                    )
                }

                // The edit must build on exactly the head's version and hash. For example, a head
                // at syncVersion 3 with an operation whose baseVersion is 2 records
                // BASE_VERSION_MISMATCH with localVersion 3.
                if (
                    head.syncVersion != operation.baseVersion ||
                    head.revisionSha256 != incoming.baseRevisionSha256
                ) {
                    return@runInTransaction conflict(
                        dao = dao,
                        operation = operationRow,
                        incoming = incomingRow,
                        reason = SyncInboxConflictReason.BASE_VERSION_MISMATCH,
                        localVersion = head.syncVersion,
                        localRevisionSha256 = head.revisionSha256,
                        recordedAt = appliedAtCanonical,
                        observedMeetingStatus = meeting.statusWireName,
                        observedProjectionVersion = head.projectionVersion,
                        observedProjectionRevisionSha256 =
                            head.projectionRevisionSha256,
                    )
                }
                // The head's remembered projection no longer matches the meeting row, meaning the
                // meeting changed locally after the head last advanced. The remote edit is not
                // applied over that change.
                if (
                    head.projectionVersion != meeting.metadataVersion ||
                    head.projectionRevisionSha256 != meeting.metadataRevisionSha256
                ) {
                    // The meeting's current metadata is captured as a revision row under its
                    // current hash, so the hash recorded in the conflict receipt resolves to
                    // stored content.
                    val observedProjection = MeetingMetadataRevisionRow(
                        workspaceId = meeting.workspaceId,
                        meetingId = meeting.meetingId,
                        metadataVersion = meeting.metadataVersion,
                        revisionSha256 = meeting.metadataRevisionSha256,
                        originDeviceId = meeting.originDeviceId,
                        sessionId = meeting.sessionId,
                        title = meeting.title,
                        archived = meeting.archived,
                        updatedAtEpochMs = meeting.updatedAtEpochMs,
                    )
                    // The row is inserted only when missing and then read back. An existing row
                    // with different content under this hash fails the check and aborts.
                    if (dao.getRevision(meeting.metadataRevisionSha256) == null) {
                        dao.insertRevision(observedProjection)
                    }
                    check(dao.getRevision(meeting.metadataRevisionSha256) == observedProjection) {
                        "observed projection revision is not durable"
                    }
                    return@runInTransaction conflict(
                        dao,
                        operationRow,
                        incomingRow,
                        SyncInboxConflictReason.PROJECTION_MISMATCH,
                        meeting.metadataVersion,
                        meeting.metadataRevisionSha256,
                        appliedAtCanonical,
                        observedMeetingStatus = meeting.statusWireName,
                        observedProjectionVersion = head.projectionVersion,
                        observedProjectionRevisionSha256 =
                            head.projectionRevisionSha256,
                    )
                }
                // Archiving or unarchiving a meeting that is still active is refused.
                if (incoming.archived != meeting.archived &&
                    meeting.statusWireName in ACTIVE_STATUSES
                ) {
                    // As in the projection-mismatch case, the current metadata is made durable so
                    // the receipt's observed projection hash resolves. Title-only edits to active
                    // meetings never enter this branch.
                    val observedProjection = MeetingMetadataRevisionRow(
                        workspaceId = meeting.workspaceId,
                        meetingId = meeting.meetingId,
                        metadataVersion = meeting.metadataVersion,
                        revisionSha256 = meeting.metadataRevisionSha256,
                        originDeviceId = meeting.originDeviceId,
                        sessionId = meeting.sessionId,
                        title = meeting.title,
                        archived = meeting.archived,
                        updatedAtEpochMs = meeting.updatedAtEpochMs,
                    )
                    if (dao.getRevisionForWorkspace(workspaceId, meeting.metadataRevisionSha256) == null) {
                        dao.insertRevision(observedProjection)
                    }
                    check(
                        dao.getRevisionForWorkspace(
                            workspaceId,
                            meeting.metadataRevisionSha256,
                        ) == observedProjection,
                    ) { "active conflict projection evidence is not durable" }
                    // Unlike the projection-mismatch receipt, this one records the head's sync
                    // version and hash as local values and the meeting's own projection as
                    // observed.
                    return@runInTransaction conflict(
                        dao,
                        operationRow,
                        incomingRow,
                        SyncInboxConflictReason.ACTIVE_MEETING_ARCHIVE_FORBIDDEN,
                        head.syncVersion,
                        head.revisionSha256,
                        appliedAtCanonical,
                        observedMeetingStatus = meeting.statusWireName,
                        observedProjectionVersion = meeting.metadataVersion,
                        observedProjectionRevisionSha256 =
                            meeting.metadataRevisionSha256,
                    )
                }

                // The local projection version grows by one per applied edit, so 7 becomes 8.
                // addExact throws on overflow, which rolls back as STORAGE_FAILED.
                val nextProjectionVersion = Math.addExact(meeting.metadataVersion, 1L)
                // The new projection hash covers the meeting's unchanged identity fields plus the
                // incoming title and archived flag at the next version.
                val nextProjectionRevision = MeetingMetadataRevision.sha256(
                    workspaceId = workspaceId,
                    originDeviceId = meeting.originDeviceId,
                    sessionId = meeting.sessionId,
                    meetingId = meeting.meetingId,
                    title = incoming.title,
                    archived = incoming.archived,
                    metadataVersion = nextProjectionVersion,
                )
                // updatedAt always moves forward by at least 1 ms even when appliedAt is earlier.
                // With updatedAt 1000, an appliedAt of 900 gives 1001 and an appliedAt of 5000
                // gives 5000.
                val nextUpdatedAt = maxOf(
                    Math.addExact(meeting.updatedAtEpochMs, 1L),
                    appliedAt.toEpochMilli(),
                )
                // The meeting row is updated only if it still holds the projection version and
                // hash read above. Zero updated rows aborts the transaction.
                check(
                    dao.applyRemoteMeetingMetadataCas(
                        workspaceId = workspaceId,
                        meetingId = meeting.meetingId,
                        title = incoming.title,
                        archived = incoming.archived,
                        expectedVersion = meeting.metadataVersion,
                        expectedProjectionRevisionSha256 = meeting.metadataRevisionSha256,
                        nextVersion = nextProjectionVersion,
                        nextProjectionRevisionSha256 = nextProjectionRevision,
                        updatedAtEpochMs = nextUpdatedAt,
                    ) == 1,
                ) { "meeting metadata compare-and-set failed" }
                // The new projection revision uses the same timestamp written to the meeting row,
                // so the projection hash the head will point at has stored content.
                dao.insertRevision(
                    MeetingMetadataRevisionRow(
                        workspaceId = workspaceId,
                        meetingId = meeting.meetingId,
                        metadataVersion = nextProjectionVersion,
                        revisionSha256 = nextProjectionRevision,
                        originDeviceId = meeting.originDeviceId,
                        sessionId = meeting.sessionId,
                        title = incoming.title,
                        archived = incoming.archived,
                        updatedAtEpochMs = nextUpdatedAt,
                    ),
                )
                // The incoming sync revision is stored and then read back, and differing content
                // under the same hash aborts.
                dao.insertSyncMeetingMetadataRevision(
                    SyncMeetingMetadataRevisionRow.from(incoming)
                )
                check(
                    dao.getSyncMeetingMetadataRevision(
                        workspaceId,
                        incoming.revisionSha256,
                    )?.toRevision() == incoming
                ) { "stored sync revision differs from incoming content" }
                // The head moves to the incoming sync version and hash and to the new projection
                // in one step. This happens only if all four expected values are still current,
                // tying the sync lineage to the meeting projection.
                check(
                    dao.advanceSyncMeetingMetadataHead(
                        workspaceId = workspaceId,
                        meetingId = meeting.meetingId,
                        expectedSyncVersion = head.syncVersion,
                        expectedRevisionSha256 = head.revisionSha256,
                        expectedProjectionVersion = head.projectionVersion,
                        expectedProjectionRevisionSha256 =
                            head.projectionRevisionSha256,
                        nextSyncVersion = incoming.metadataVersion,
                        nextRevisionSha256 = incoming.revisionSha256,
                        nextProjectionVersion = nextProjectionVersion,
                        nextProjectionRevisionSha256 = nextProjectionRevision,
                    ) == 1,
                ) { "sync head compare-and-set failed" }
                // The receipt records both the sync-side versions and the new projection. The
                // APPLIED branch later checks these against the meeting and the projection rows.
                val applyReceipt = SyncInboxApplyReceiptRow(
                    workspaceId = workspaceId,
                    operationId = operationId,
                    operationSha256 = operation.operationSha256,
                    revisionSha256 = incoming.revisionSha256,
                    baseVersion = operation.baseVersion,
                    resultVersion = operation.resultVersion,
                    projectionVersion = nextProjectionVersion,
                    projectionRevisionSha256 = nextProjectionRevision,
                    appliedAtUtc = appliedAtCanonical,
                )
                dao.insertInboxApplyReceipt(applyReceipt)
                check(dao.getInboxApplyReceipt(workspaceId, operationId) == applyReceipt)
                check(
                    dao.advanceInboxState(
                        workspaceId = workspaceId,
                        operationId = operationId,
                        expectedStatus = SyncInboxStatus.STAGED.wireValue,
                        nextStatus = SyncInboxStatus.APPLIED.wireValue,
                    ) == 1,
                )
                // Reaching this point means every compare-and-set and read-back passed, so
                // returning commits all writes together.
                SyncMetadataApplyResult.Success(SyncMetadataApplyOutcome.APPLIED)
            }
        } catch (_: Exception) {
            SyncMetadataApplyResult.Failed(SyncMetadataApplyFailure.STORAGE_FAILED)
        }
    }

    /**
     * Builds a meeting's first sync revision from its current metadata, with base version 0 and no
     * base hash, and stores it. It then ensures the projection has stored evidence and inserts a
     * head pairing the anchor with that projection. The returned row is the one inserted, so
     * apply's later compare-and-set expects exactly these values.
     */
    private fun createAnchor(
        dao: SyncRoomDao,
        meeting: MeetingRow,
    ): SyncMeetingMetadataHeadRow {
        val anchor = MeetingMetadataSyncRevision.create(
            workspaceId = meeting.workspaceId,
            meetingId = meeting.meetingId,
            metadataVersion = 0L,
            baseRevisionSha256 = null,
            title = meeting.title,
            archived = meeting.archived,
        )
        dao.insertSyncMeetingMetadataRevision(
            SyncMeetingMetadataRevisionRow.from(anchor)
        )
        check(
            dao.getSyncMeetingMetadataRevision(
                meeting.workspaceId,
                anchor.revisionSha256,
            )?.toRevision() == anchor
        ) { "stored sync anchor differs from canonical anchor" }
        // Runs before the head is inserted, so the head's projection hash has stored content to
        // resolve to.
        dao.ensureMeetingMetadataProjectionEvidence(meeting)
        val head = SyncMeetingMetadataHeadRow(
            workspaceId = meeting.workspaceId,
            meetingId = meeting.meetingId,
            syncVersion = 0L,
            revisionSha256 = anchor.revisionSha256,
            projectionVersion = meeting.metadataVersion,
            projectionRevisionSha256 = meeting.metadataRevisionSha256,
        )
        dao.insertSyncMeetingMetadataHead(head)
        return head
    }

    /**
     * Writes a conflict receipt for a STAGED operation and moves it to CONFLICT. The result is
     * still Success because a conflict is a recorded outcome, not an error. The ids come from the
     * operation row, which apply already matched to workspaceId. Observed fields default to null,
     * as in the MEETING_NOT_FOUND case.
     */
    private fun conflict(
        dao: SyncRoomDao,
        operation: SyncInboxOperationRow,
        incoming: SyncInboxMeetingMetadataRevisionRow,
        reason: SyncInboxConflictReason,
        localVersion: Long?,
        localRevisionSha256: String?,
        recordedAt: String,
        observedMeetingStatus: String? = null,
        observedProjectionVersion: Long? = null,
        observedProjectionRevisionSha256: String? = null,
    ): SyncMetadataApplyResult {
        val receipt = SyncInboxConflictReceiptRow(
            workspaceId = operation.originWorkspaceId,
            operationId = operation.operationId,
            reason = reason.wireValue,
            operationSha256 = operation.operationSha256,
            incomingRevisionSha256 = incoming.revisionSha256,
            incomingBaseVersion = operation.baseVersion,
            incomingResultVersion = operation.resultVersion,
            localVersion = localVersion,
            localRevisionSha256 = localRevisionSha256,
            recordedAtUtc = recordedAt,
            observedMeetingStatus = observedMeetingStatus,
            observedProjectionVersion = observedProjectionVersion,
            observedProjectionRevisionSha256 = observedProjectionRevisionSha256,
        )
        dao.insertInboxConflictReceipt(receipt)
        // The read-back plus the status compare-and-set make a differing earlier receipt or a
        // non-STAGED state abort the transaction.
        check(dao.getInboxConflictReceipt(operation.originWorkspaceId, operation.operationId) == receipt)
        check(
            dao.advanceInboxState(
                workspaceId = operation.originWorkspaceId,
                operationId = operation.operationId,
                expectedStatus = SyncInboxStatus.STAGED.wireValue,
                nextStatus = SyncInboxStatus.CONFLICT.wireValue,
            ) == 1,
        )
        return SyncMetadataApplyResult.Success(SyncMetadataApplyOutcome.CONFLICT)
    }

    /**
     * Returns null instead of throwing, because require failures and formatting errors are both
     * caught here.
     */
    private fun canonicalTimestamp(value: Instant): String? =
        try {
            // The formatted string keeps exactly six fraction digits, so finer nanos would be lost
            // and are refused. For example, 123456789 ns fails while 123456000 ns passes.
            require(value.nano % 1_000 == 0)
            // Limiting years to 1 through 9999 keeps the date part at four digits with no sign, so
            // every string has the same width.
            require(value.atOffset(ZoneOffset.UTC).year in 1..9999)
            TIMESTAMP.format(value)
        } catch (_: Exception) {
            null
        }

    /**
     * Checks that a stored conflict receipt still carries evidence consistent with its recorded
     * reason. Each evidence-bearing reason delegates to a helper given the revision parsed from
     * the inbox row.
     */
    private fun conflictMatchesReason(
        dao: SyncRoomDao,
        conflict: SyncInboxConflictReceiptRow,
        incoming: SyncInboxMeetingMetadataRevisionRow,
    ): Boolean =
        when (SyncInboxConflictReason.fromWireValue(conflict.reason)) {
            // Without a meeting there was no local version or hash to record, so both must be
            // null.
            SyncInboxConflictReason.MEETING_NOT_FOUND ->
                conflict.localVersion == null && conflict.localRevisionSha256 == null
            SyncInboxConflictReason.BASE_VERSION_MISMATCH -> {
                val revision = incoming.toRevision()
                dao.hasValidBaseConflictEvidence(conflict, revision)
            }
            SyncInboxConflictReason.PROJECTION_MISMATCH -> {
                val revision = incoming.toRevision()
                dao.hasValidProjectionConflictEvidence(conflict, revision)
            }
            SyncInboxConflictReason.ACTIVE_MEETING_ARCHIVE_FORBIDDEN ->
                dao.hasValidActiveArchiveConflictEvidence(
                    conflict,
                    incoming.toRevision(),
                )
            // apply never writes this reason, so a receipt carrying it is never confirmed as a
            // matching conflict.
            SyncInboxConflictReason.IMMUTABLE_IDENTITY_MISMATCH -> false
        }

    private companion object {
        /**
         * These statuses count as in progress. Meetings in them refuse a change of archived state
         * but still accept title edits.
         */
        val ACTIVE_STATUSES = setOf(
            MeetingHistoryStatus.RECORDING.wireName,
            MeetingHistoryStatus.PAUSED.wireName,
            MeetingHistoryStatus.PROCESSING.wireName,
            MeetingHistoryStatus.RECOVERY_NEEDED.wireName,
        )

        /**
         * Produces fixed-width UTC text: ISO date, T, hour-minute-second, then a point with
         * exactly six digits even when zero, then a literal Z. Locale.ROOT makes the output
         * independent of the device locale.
         */
        val TIMESTAMP: DateTimeFormatter =
            DateTimeFormatterBuilder()
                .append(DateTimeFormatter.ISO_LOCAL_DATE)
                .appendLiteral('T')
                .appendPattern("HH:mm:ss")
                .appendFraction(ChronoField.NANO_OF_SECOND, 6, 6, true)
                .appendLiteral('Z')
                .toFormatter(Locale.ROOT)
                .withZone(ZoneOffset.UTC)
    }
}
