/*
 * Stages incoming sync operations into a per-workspace inbox. Both public entry points pass their
 * checks to stageInternal, which validates the input before it opens a Room transaction. Inside
 * the transaction a new operation id gets its operation, state, receipt and optional metadata
 * revision rows inserted. A known id is instead checked against every stored row and reported as a
 * replay. Failures come back as SyncInboxStageResult.Failed rather than being thrown. StageAbort
 * carries a failure out of the transaction, so Room rolls back anything already written.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingHistoryRoomDatabase
import ai.ogin.voice.history.db.MeetingRow
import ai.ogin.voice.sync.MeetingMetadataSyncRevision
import ai.ogin.voice.sync.SyncEntityKind
import ai.ogin.voice.sync.SyncOperation
import android.database.sqlite.SQLiteConstraintException
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.Locale

class AndroidSyncInboxRepository(
    private val database: MeetingHistoryRoomDatabase,
) {
    /**
     * Entry point for every kind except meeting metadata, which needs a revision and is refused
     * here with INVALID_REVISION. Because metadataRevision is null on this path, a replay of an
     * APPLIED or CONFLICT operation staged here always ends in STORAGE_FAILED.
     */
    fun stage(
        operation: SyncOperation,
        authenticatedWorkspace: String,
        receivedAt: Instant,
    ): SyncInboxStageResult {
        if (operation.entityKind == SyncEntityKind.MEETING_METADATA) {
            return SyncInboxStageResult.Failed(SyncInboxStageFailure.INVALID_REVISION)
        }
        return stageInternal(
            operation = operation,
            authenticatedWorkspace = authenticatedWorkspace,
            receivedAt = receivedAt,
            metadataRevision = null,
        )
    }

    /**
     * Tombstones are refused as UNSUPPORTED_ENTITY_KIND. The revision must have a base revision
     * hash and must agree with the operation on revision hash, workspace, meeting id and version.
     * For example, resultVersion 4 against metadataVersion 3 gives INVALID_REVISION.
     */
    fun stageMeetingMetadata(
        operation: SyncOperation,
        revision: MeetingMetadataSyncRevision,
        authenticatedWorkspace: String,
        receivedAt: Instant,
    ): SyncInboxStageResult {
        if (
            operation.entityKind != SyncEntityKind.MEETING_METADATA ||
            operation.tombstone
        ) {
            return SyncInboxStageResult.Failed(
                SyncInboxStageFailure.UNSUPPORTED_ENTITY_KIND,
            )
        }
        if (
            revision.baseRevisionSha256 == null ||
            operation.entityRevisionSha256 != revision.revisionSha256 ||
            operation.originWorkspaceId != revision.workspaceId ||
            operation.entityId != revision.meetingId ||
            operation.resultVersion != revision.metadataVersion
        ) {
            return SyncInboxStageResult.Failed(SyncInboxStageFailure.INVALID_REVISION)
        }
        return stageInternal(
            operation = operation,
            authenticatedWorkspace = authenticatedWorkspace,
            receivedAt = receivedAt,
            metadataRevision = revision,
        )
    }

    /**
     * Every check before the transaction is pure, so rejected input never reaches the database:
     * workspace format, canonical restore, origin match, then timestamp.
     */
    private fun stageInternal(
        operation: SyncOperation,
        authenticatedWorkspace: String,
        receivedAt: Instant,
        metadataRevision: MeetingMetadataSyncRevision?,
    ): SyncInboxStageResult {
        // The authenticated workspace must match the same pattern MeetingRow applies to meeting
        // ids.
        if (!MeetingRow.MEETING_ID_PATTERN.matches(authenticatedWorkspace)) {
            return SyncInboxStageResult.Failed(
                SyncInboxStageFailure.INVALID_AUTHENTICATED_WORKSPACE,
            )
        }
        // From here on only the restored copy is used, so every stored and compared value passes
        // SyncOperation.restore validation. Any throw there becomes INVALID_OPERATION.
        val restored = restore(operation)
            ?: return SyncInboxStageResult.Failed(SyncInboxStageFailure.INVALID_OPERATION)
        // Inbox rows are keyed by authenticatedWorkspace, and this keeps that key equal to the
        // operation's own origin workspace.
        if (restored.originWorkspaceId != authenticatedWorkspace) {
            return SyncInboxStageResult.Failed(SyncInboxStageFailure.WORKSPACE_MISMATCH)
        }
        val canonicalReceivedAt = receivedAt.canonicalReceivedAtOrNull()
            ?: return SyncInboxStageResult.Failed(SyncInboxStageFailure.INVALID_OPERATION)

        return try {
            database.runInTransaction<SyncInboxStageResult> {
                val dao = database.sync()
                // A row under the same workspace and operation id selects the replay path.
                // Otherwise control falls through to the inserts below.
                val existing = dao.getInboxOperation(authenticatedWorkspace, restored.operationId)
                if (existing != null) {
                    // A stored row that no longer converts is treated as damaged storage, not as a
                    // conflict with the caller.
                    val existingOperation = try {
                        existing.toOperation()
                    } catch (e: Exception) {
                        throw StageAbort(SyncInboxStageFailure.STORAGE_FAILED)
                    }
                    // The same id with different content is a conflict. Both data equality and
                    // operationSha256 are compared.
                    if (
                        existingOperation != restored ||
                        existingOperation.operationSha256 != restored.operationSha256
                    ) {
                        throw StageAbort(SyncInboxStageFailure.OPERATION_CONFLICT)
                    }
                    // Every staged operation was written with a state and a receipt, so a missing
                    // row or a differing receipt hash means inconsistent storage.
                    val state = dao.getInboxState(authenticatedWorkspace, restored.operationId)
                    val receipt = dao.getInboxReceipt(authenticatedWorkspace, restored.operationId)
                    if (
                        receipt == null ||
                        receipt.operationSha256 != restored.operationSha256 ||
                        state == null
                    ) {
                        throw StageAbort(SyncInboxStageFailure.STORAGE_FAILED)
                    }
                    // Each status must be backed by exactly its own receipts. STAGED has neither
                    // an apply nor a conflict receipt, APPLIED has only an apply receipt, and
                    // CONFLICT has only a conflict receipt. An unknown status is a storage
                    // failure.
                    val replayOutcome = when (state.status) {
                        SyncInboxStatus.STAGED.wireValue -> {
                            if (
                                dao.getInboxApplyReceipt(authenticatedWorkspace, restored.operationId) !=
                                null ||
                                dao.getInboxConflictReceipt(authenticatedWorkspace, restored.operationId) !=
                                null
                            ) {
                                throw StageAbort(SyncInboxStageFailure.STORAGE_FAILED)
                            }
                            SyncInboxStageOutcome.EXACT_REPLAY
                        }
                        SyncInboxStatus.APPLIED.wireValue -> {
                            val applied =
                                dao.getInboxApplyReceipt(authenticatedWorkspace, restored.operationId)
                                    ?: throw StageAbort(SyncInboxStageFailure.STORAGE_FAILED)
                            // An applied replay needs a metadata revision, so only
                            // stageMeetingMetadata can get APPLIED_REPLAY.
                            if (
                                metadataRevision == null ||
                                !hasAppliedEvidence(
                                    dao = dao,
                                    workspaceId = authenticatedWorkspace,
                                    operation = restored,
                                    incoming = metadataRevision,
                                    receipt = applied,
                                ) ||
                                dao.getInboxConflictReceipt(authenticatedWorkspace, restored.operationId) !=
                                null
                            ) {
                                throw StageAbort(SyncInboxStageFailure.STORAGE_FAILED)
                            }
                            SyncInboxStageOutcome.APPLIED_REPLAY
                        }
                        SyncInboxStatus.CONFLICT.wireValue -> {
                            val conflict =
                                dao.getInboxConflictReceipt(authenticatedWorkspace, restored.operationId)
                            // The conflict receipt must echo the incoming versions and revision
                            // hash, and its reason must parse. The runCatching check comes before
                            // hasConflictEvidence, which parses the reason again without catching.
                            if (
                                conflict == null ||
                                conflict.operationSha256 != restored.operationSha256 ||
                                conflict.incomingBaseVersion != restored.baseVersion ||
                                conflict.incomingResultVersion != restored.resultVersion ||
                                conflict.incomingRevisionSha256 != restored.entityRevisionSha256 ||
                                runCatching {
                                    SyncInboxConflictReason.fromWireValue(conflict.reason)
                                }.isFailure ||
                                metadataRevision == null ||
                                !hasConflictEvidence(dao, conflict, metadataRevision) ||
                                dao.getInboxApplyReceipt(authenticatedWorkspace, restored.operationId) !=
                                null
                            ) {
                                throw StageAbort(SyncInboxStageFailure.STORAGE_FAILED)
                            }
                            SyncInboxStageOutcome.CONFLICT_REPLAY
                        }
                        SyncInboxStatus.QUARANTINED.wireValue -> {
                            // Only this terminal reason gets its own failure code. Every other
                            // quarantine reason reports STORAGE_FAILED.
                            if (state.terminalReason == "legacy_missing_revision_content") {
                                throw StageAbort(
                                    SyncInboxStageFailure.LEGACY_MISSING_REVISION_CONTENT,
                                )
                            }
                            throw StageAbort(SyncInboxStageFailure.STORAGE_FAILED)
                        }
                        else -> throw StageAbort(SyncInboxStageFailure.STORAGE_FAILED)
                    }
                    // For metadata replays the stored revision row must equal the incoming
                    // revision; a missing or different row is OPERATION_CONFLICT. The apply or
                    // conflict receipt must also name the same revision hash.
                    if (metadataRevision != null) {
                        val existingMetadata =
                            dao.getInboxMeetingMetadataRevision(
                                authenticatedWorkspace,
                                restored.operationId,
                            ) ?: throw StageAbort(SyncInboxStageFailure.OPERATION_CONFLICT)
                        if (existingMetadata.toRevision() != metadataRevision) {
                            throw StageAbort(SyncInboxStageFailure.OPERATION_CONFLICT)
                        }
                        if (
                            state.status == SyncInboxStatus.APPLIED.wireValue &&
                            dao.getInboxApplyReceipt(authenticatedWorkspace, restored.operationId)
                                ?.revisionSha256 != metadataRevision.revisionSha256
                        ) {
                            throw StageAbort(SyncInboxStageFailure.STORAGE_FAILED)
                        }
                        if (
                            state.status == SyncInboxStatus.CONFLICT.wireValue &&
                            dao.getInboxConflictReceipt(authenticatedWorkspace, restored.operationId)
                                ?.incomingRevisionSha256 != metadataRevision.revisionSha256
                        ) {
                            throw StageAbort(SyncInboxStageFailure.STORAGE_FAILED)
                        }
                    }
                    // A replay writes nothing, so the receipt keeps the receivedAt of the first
                    // staging.
                    return@runInTransaction SyncInboxStageResult.Success(replayOutcome)
                }

                // First sight of this id: all rows are inserted together, and the state starts as
                // STAGED with no terminal reason.
                dao.insertInboxOperation(SyncInboxOperationRow.from(restored))
                dao.insertInboxState(
                    SyncInboxStateRow(
                        authenticatedWorkspace,
                        restored.operationId,
                        SyncInboxStatus.STAGED.wireValue,
                        null,
                    ),
                )
                dao.insertInboxReceipt(
                    SyncInboxReceiptRow(
                        authenticatedWorkspace,
                        restored.operationId,
                        restored.operationSha256,
                        canonicalReceivedAt,
                    ),
                )
                // Only metadata operations store a revision row. The replay path above requires
                // that row whenever a revision is supplied.
                if (metadataRevision != null) {
                    dao.insertInboxMeetingMetadataRevision(
                        SyncInboxMeetingMetadataRevisionRow.from(
                            restored.operationId,
                            metadataRevision,
                        ),
                    )
                }
                SyncInboxStageResult.Success(SyncInboxStageOutcome.STAGED)
            }
        } catch (abort: StageAbort) {
            SyncInboxStageResult.Failed(abort.failure)
        } catch (e: SQLiteConstraintException) {
            SyncInboxStageResult.Failed(SyncInboxStageFailure.OPERATION_CONFLICT)
        } catch (e: Exception) {
            SyncInboxStageResult.Failed(SyncInboxStageFailure.STORAGE_FAILED)
        }
    }

    /**
     * Rebuilds the operation from its own fields through SyncOperation.restore and returns null if
     * that throws.
     */
    private fun restore(operation: SyncOperation): SyncOperation? =
        try {
            SyncOperation.restore(
                operation.operationId,
                operation.originWorkspaceId,
                operation.originDeviceId,
                operation.deviceSequence,
                operation.entityKind.wireValue,
                operation.entityId,
                operation.baseVersion,
                operation.resultVersion,
                operation.occurredAtUtc,
                operation.tombstone,
                operation.payloadCanonicalJson,
                operation.payloadSha256,
                operation.operationSha256,
                operation.schemaVersion,
                operation.kind,
            )
        } catch (e: Exception) {
            null
        }

    // Only microsecond precision and four-digit years fit the canonical format.
    private fun Instant.canonicalReceivedAtOrNull(): String? =
        try {
            // Sub-microsecond digits would be lost by the six-digit fraction. For example, nano
            // 123456000 passes, while 123456789 fails because 123456789 % 1000 is 789.
            require(nano % 1_000 == 0)
            require(atOffset(ZoneOffset.UTC).year in 1..9999)
            RECEIVED_AT_FORMATTER.format(this)
        } catch (e: Exception) {
            null
        }

    /**
     * The four lookups always run; the chain then short-circuits. The receipt must match the
     * operation's hash and versions and the incoming revision hash. The projection row named by
     * the receipt must carry the receipt's version and the incoming meeting id, title and archived
     * flag. The revision stored under the incoming hash must equal the incoming revision, and both
     * head and meeting must exist. Finally, the two helper checks must pass for that head and
     * meeting.
     */
    private fun hasAppliedEvidence(
        dao: SyncRoomDao,
        workspaceId: String,
        operation: SyncOperation,
        incoming: MeetingMetadataSyncRevision,
        receipt: ai.ogin.voice.sync.db.SyncInboxApplyReceiptRow,
    ): Boolean {
        val stored = dao.getSyncMeetingMetadataRevision(workspaceId, incoming.revisionSha256)
            ?.toRevision()
        val projection = dao.getRevisionForWorkspace(
            workspaceId,
            receipt.projectionRevisionSha256,
        )
        val head = dao.getSyncMeetingMetadataHead(workspaceId, incoming.meetingId)
        val meeting = dao.getMeetingById(workspaceId, incoming.meetingId)
        return receipt.operationSha256 == operation.operationSha256 &&
            receipt.baseVersion == operation.baseVersion &&
            receipt.resultVersion == operation.resultVersion &&
            receipt.revisionSha256 == incoming.revisionSha256 &&
            projection != null &&
            projection.metadataVersion == receipt.projectionVersion &&
            projection.meetingId == incoming.meetingId &&
            projection.title == incoming.title &&
            projection.archived == incoming.archived &&
            stored == incoming &&
            head != null &&
            meeting != null &&
            dao.hasConsistentMeetingMetadataProjection(head, meeting) &&
            dao.hasRevisionInValidMeetingMetadataHeadLineage(
                head,
                incoming.revisionSha256,
            )
    }

    /**
     * MEETING_NOT_FOUND is valid only when no local version or local revision hash was recorded.
     * Three reasons defer to their helpers. IMMUTABLE_IDENTITY_MISMATCH is never accepted, so such
     * a conflict row always replays as STORAGE_FAILED.
     */
    private fun hasConflictEvidence(
        dao: SyncRoomDao,
        receipt: ai.ogin.voice.sync.db.SyncInboxConflictReceiptRow,
        incoming: MeetingMetadataSyncRevision,
    ): Boolean =
        when (SyncInboxConflictReason.fromWireValue(receipt.reason)) {
            SyncInboxConflictReason.MEETING_NOT_FOUND ->
                receipt.localVersion == null && receipt.localRevisionSha256 == null
            SyncInboxConflictReason.BASE_VERSION_MISMATCH ->
                dao.hasValidBaseConflictEvidence(receipt, incoming)
            SyncInboxConflictReason.PROJECTION_MISMATCH ->
                dao.hasValidProjectionConflictEvidence(receipt, incoming)
            SyncInboxConflictReason.ACTIVE_MEETING_ARCHIVE_FORBIDDEN ->
                dao.hasValidActiveArchiveConflictEvidence(receipt, incoming)
            SyncInboxConflictReason.IMMUTABLE_IDENTITY_MISMATCH -> false
        }

    /**
     * Carries a failure out of runInTransaction so the transaction rolls back. It has no message
     * or cause, and suppression and stack-trace capture are disabled.
     */
    private class StageAbort(
        val failure: SyncInboxStageFailure,
    ) : RuntimeException(null, null, false, false)

    private companion object {
        /**
         * Produces UTC text as an ISO date, 'T', HH:mm:ss, a point with exactly six fraction
         * digits, then 'Z'. Zero nanos print as .000000, and a time such as 9:05:07 and 123456
         * micros prints as T09:05:07.123456Z.
         */
        val RECEIVED_AT_FORMATTER: DateTimeFormatter = DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE)
            .appendLiteral('T')
            .appendPattern("HH:mm:ss")
            .appendFraction(ChronoField.NANO_OF_SECOND, 6, 6, true)
            .appendLiteral('Z')
            .toFormatter(Locale.ROOT)
            .withZone(ZoneOffset.UTC)
    }
}
