/*
 * Lists sync inbox conflicts and resolves meeting metadata conflicts in the local Room database.
 * Listing fetches one extra row to decide whether a next-page cursor exists. Resolution validates
 * the request first, then runs one transaction: it replays an existing receipt, re-checks that the
 * inbox entry, incoming revision, local meeting and sync head still match the caller's expected
 * hashes, and picks the title and archived flag. It then writes the meeting update, a new sync
 * revision, an outgoing operation with its outbox entry, the advanced head and a receipt. Every
 * write is guarded by a compare-and-set, and any failed step throws so the whole transaction is
 * discarded.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.capture.Uuid7
import ai.ogin.voice.history.MeetingHistoryStatus
import ai.ogin.voice.history.db.MeetingHistoryRoomDatabase
import ai.ogin.voice.history.db.MeetingMetadataRevision
import ai.ogin.voice.identity.AtomicLocalIdentityStore
import ai.ogin.voice.identity.LocalIdentitySnapshot
import ai.ogin.voice.sync.MeetingMetadataSyncRevision
import ai.ogin.voice.sync.SyncEntityKind
import ai.ogin.voice.sync.SyncOperation
import ai.ogin.voice.sync.requireValidSharedTitle
import android.content.Context
import java.io.Closeable
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.Locale

/** Lists inbox sync conflicts and resolves meeting metadata conflicts. */
class AndroidSyncConflictRepository internal constructor(
    private val database: MeetingHistoryRoomDatabase,
    private val identity: LocalIdentitySnapshot,
    private val operationId: (Long) -> String = Uuid7::new,
) : Closeable {
    /**
     * Opens the database and loads or creates the local identity from the application context, so
     * the repository does not hold an activity context; operation ids use the default Uuid7::new
     * generator.
     */
    constructor(context: Context) : this(
        database = MeetingHistoryRoomDatabase.open(context.applicationContext),
        identity = AtomicLocalIdentityStore(context.applicationContext).loadOrCreate(),
    )

    /**
     * A null cursor starts from the first page; a limit outside 1..50 throws
     * IllegalArgumentException, which safely maps to INVALID_REQUEST.
     */
    fun list(cursor: SyncConflictCursor? = null, limit: Int = DEFAULT_PAGE_SIZE): SyncConflictPageResult = safely {
        require(limit in 1..50)
        // Asks for limit + 1 rows: the extra row only signals that more rows exist and is never
        // returned.
        val rows =
            database.sync()
                .listConflictProjections(identity.workspaceId, cursor?.recordedAtUtc, cursor?.operationId, limit + 1)
        // With limit 25 and 26 rows fetched, the page keeps 25 rows and the cursor is built from
        // the 25th row's recordedAtUtc and operationId; with 25 or fewer rows the cursor is null.
        val page = rows.take(limit)
        SyncConflictPageResult.Success(
            SyncConflictPage(page, if (rows.size > limit) page.lastOrNull()?.let { SyncConflictCursor(it.recordedAtUtc, it.operationId) } else null),
        )
    }

    fun resolve(
        request: SyncConflictResolutionRequest,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): SyncConflictResolutionResult {
        // Format and choice checks, plus a positive clock, run before the database is touched, so
        // malformed input never opens a transaction.
        if (!isValidRequest(request) || nowEpochMs <= 0) {
            return failed(SyncConflictRepositoryFailure.INVALID_REQUEST)
        }
        return try {
            // All reads and writes below share one transaction; a thrown exception ends it without
            // committing, so no partial resolution is stored.
            database.runInTransaction<SyncConflictResolutionResult> {
                val sync = database.sync()
                // An existing receipt means this conflict was already resolved: an identical
                // request returns that receipt as EXACT_REPLAY without writing anything, and any
                // other request is CONFLICT_CHANGED.
                sync.getInboxConflictResolutionReceipt(identity.workspaceId, request.operationId)?.let { existing ->
                    return@runInTransaction if (existing.matches(request)) {
                        SyncConflictResolutionResult.Success(SyncConflictResolutionOutcome.EXACT_REPLAY, existing)
                    } else {
                        failed(SyncConflictRepositoryFailure.CONFLICT_CHANGED)
                    }
                }

                val state = sync.getInboxState(identity.workspaceId, request.operationId)
                    ?: return@runInTransaction failed(SyncConflictRepositoryFailure.CONFLICT_NOT_FOUND)
                // Only inbox entries still in CONFLICT status can be resolved; any other status
                // means the conflict moved on since the caller read it.
                if (state.status != SyncInboxStatus.CONFLICT.wireValue) {
                    return@runInTransaction failed(SyncConflictRepositoryFailure.CONFLICT_CHANGED)
                }
                val conflict = sync.getInboxConflictReceipt(identity.workspaceId, request.operationId)
                    ?: return@runInTransaction failed(SyncConflictRepositoryFailure.CONFLICT_NOT_FOUND)
                val incoming = sync.getInboxMeetingMetadataRevision(identity.workspaceId, request.operationId)
                    ?: return@runInTransaction failed(SyncConflictRepositoryFailure.CONFLICT_CHANGED)
                val inboxOperation = sync.getInboxOperation(identity.workspaceId, request.operationId)
                    ?: return@runInTransaction failed(SyncConflictRepositoryFailure.CONFLICT_CHANGED)
                // The conflict receipt, inbox operation and incoming revision must all agree, and
                // the incoming hash must equal the one the caller saw; otherwise the caller
                // decided against stale data.
                if (
                    conflict.operationSha256 != inboxOperation.operationSha256 ||
                    conflict.incomingRevisionSha256 != incoming.revisionSha256 ||
                    request.expectedIncomingRevisionSha256 != incoming.revisionSha256 ||
                    inboxOperation.entityKind != SyncEntityKind.MEETING_METADATA.wireValue ||
                    inboxOperation.entityId != incoming.meetingId
                ) {
                    return@runInTransaction failed(SyncConflictRepositoryFailure.CONFLICT_CHANGED)
                }

                val local = sync.getMeetingById(identity.workspaceId, incoming.meetingId)
                    ?: return@runInTransaction failed(SyncConflictRepositoryFailure.LOCAL_MEETING_UNAVAILABLE)
                // The local meeting must still carry the metadata revision the caller compared
                // against, or a local edit has happened since.
                if (local.metadataRevisionSha256 != request.expectedLocalRevisionSha256) {
                    return@runInTransaction failed(SyncConflictRepositoryFailure.CONFLICT_CHANGED)
                }
                val head = sync.getSyncMeetingMetadataHead(identity.workspaceId, local.meetingId)
                    ?: return@runInTransaction failed(SyncConflictRepositoryFailure.CONFLICT_CHANGED)
                // The sync head must agree with the meeting's current metadata before a new
                // revision is chained onto it.
                if (
                    !sync.hasConsistentMeetingMetadataProjection(
                        head = head,
                        meeting = local,
                    )
                ) {
                    return@runInTransaction failed(SyncConflictRepositoryFailure.CONFLICT_CHANGED)
                }
                // A null selection comes only from a MANUAL choice whose title or archived flag is
                // missing or invalid.
                val selected = selectMetadata(request, local.title, local.archived, incoming)
                    ?: return@runInTransaction failed(SyncConflictRepositoryFailure.INVALID_REQUEST)
                // Meetings in an active status may have their title changed, but any change to the
                // archived flag is refused.
                if (local.statusWireName in ACTIVE_STATUSES && selected.archived != local.archived) {
                    return@runInTransaction failed(SyncConflictRepositoryFailure.ACTIVE_MEETING_ARCHIVE_FORBIDDEN)
                }

                // Math.addExact throws on overflow, which the outer catch reports as
                // STORAGE_UNAVAILABLE.
                val updatedMetadataVersion = Math.addExact(local.metadataVersion, 1L)
                val metadataRevision = MeetingMetadataRevision.sha256(
                    workspaceId = identity.workspaceId,
                    originDeviceId = local.originDeviceId,
                    sessionId = local.sessionId,
                    meetingId = local.meetingId,
                    title = selected.title,
                    archived = selected.archived,
                    metadataVersion = updatedMetadataVersion,
                )
                // The timestamp never goes backwards: if local updatedAt is 1000 and now is 900,
                // the meeting is stamped 1001.
                val updatedMs = maxOf(nowEpochMs, Math.addExact(local.updatedAtEpochMs, 1L))
                // The update applies only if the stored version and revision hash still equal
                // those just read; anything other than exactly one row updated aborts the
                // transaction.
                val meetingUpdated = sync.applyRemoteMeetingMetadataCas(
                    workspaceId = identity.workspaceId,
                    meetingId = local.meetingId,
                    title = selected.title,
                    archived = selected.archived,
                    expectedVersion = local.metadataVersion,
                    expectedProjectionRevisionSha256 = local.metadataRevisionSha256,
                    nextVersion = updatedMetadataVersion,
                    nextProjectionRevisionSha256 = metadataRevision,
                    updatedAtEpochMs = updatedMs,
                )
                check(meetingUpdated == 1) { "meeting metadata resolution compare-and-set failed" }
                // Re-reads the meeting so the head below is advanced with the values actually
                // stored.
                val updatedLocal = requireNotNull(sync.getMeetingById(identity.workspaceId, local.meetingId))
                sync.ensureMeetingMetadataProjectionEvidence(updatedLocal)

                // The new sync revision is chained to the head's revision hash at the next sync
                // version, e.g. head version 4 produces revision version 5.
                val resultRevision = MeetingMetadataSyncRevision.create(
                    workspaceId = identity.workspaceId,
                    meetingId = local.meetingId,
                    metadataVersion = Math.addExact(head.syncVersion, 1L),
                    baseRevisionSha256 = head.revisionSha256,
                    title = selected.title,
                    archived = selected.archived,
                )
                sync.insertSyncMeetingMetadataRevision(SyncMeetingMetadataRevisionRow.from(resultRevision))
                // Each resolution takes a fresh sequence number for this device, which orders the
                // outgoing operation among the device's operations.
                val deviceSequence = sync.allocateDeviceSequence(identity.workspaceId, identity.deviceId)
                // The operation's id comes from the injected generator seeded with nowEpochMs, and
                // its payload hash is the new revision's hash; its entity version is the head
                // version before this change.
                val resultOperation =
                    SyncOperation.create(
                        operationId = operationId(nowEpochMs),
                        originWorkspaceId = identity.workspaceId,
                        originDeviceId = identity.deviceId,
                        deviceSequence = deviceSequence,
                        entityKind = SyncEntityKind.MEETING_METADATA,
                        entityId = local.meetingId,
                        baseVersion = head.syncVersion,
                        occurredAtUtc = Instant.ofEpochMilli(nowEpochMs),
                        entityRevisionSha256 = resultRevision.revisionSha256,
                    )
                sync.insertOperation(resultOperation.toSyncOperationRow())
                // The outbox row is queued with no attempts and a next attempt time of now, so it
                // is due for delivery at once.
                sync.insertOutbox(
                    SyncOutboxStateRow(
                        operationId = resultOperation.operationId,
                        status = "queued",
                        attemptCount = 0,
                        nextAttemptAtEpochMs = nowEpochMs,
                        updatedAtEpochMs = nowEpochMs,
                    ),
                )
                // The head moves to the new revision and the new meeting projection only if all
                // four expected head values still hold.
                val advancedHead = sync.advanceSyncMeetingMetadataHead(
                    workspaceId = identity.workspaceId,
                    meetingId = local.meetingId,
                    expectedSyncVersion = head.syncVersion,
                    expectedRevisionSha256 = head.revisionSha256,
                    expectedProjectionVersion = head.projectionVersion,
                    expectedProjectionRevisionSha256 = head.projectionRevisionSha256,
                    nextSyncVersion = resultRevision.metadataVersion,
                    nextRevisionSha256 = resultRevision.revisionSha256,
                    nextProjectionVersion = updatedLocal.metadataVersion,
                    nextProjectionRevisionSha256 = updatedLocal.metadataRevisionSha256,
                )
                check(advancedHead == 1) { "sync metadata resolution head compare-and-set failed" }
                // The receipt records both hashes the decision was based on, the chosen metadata
                // and the produced operation and revision, which lets a later identical request be
                // recognised as a replay.
                val receipt =
                    SyncInboxConflictResolutionReceiptRow(
                        workspaceId = identity.workspaceId,
                        operationId = request.operationId,
                        choice = request.choice.wireValue,
                        actorId = identity.userId,
                        incomingRevisionSha256 = incoming.revisionSha256,
                        localRevisionSha256 = local.metadataRevisionSha256,
                        selectedTitle = selected.title,
                        selectedArchived = selected.archived,
                        resultOperationId = resultOperation.operationId,
                        resultOperationSha256 = resultOperation.operationSha256,
                        resultRevisionSha256 = resultRevision.revisionSha256,
                        resolvedAtUtc = canonicalTimestamp(Instant.ofEpochMilli(nowEpochMs)),
                    )
                sync.insertInboxConflictResolutionReceipt(receipt)
                // Moves the inbox entry from CONFLICT to RESOLVED only if it is still in CONFLICT.
                val transitioned =
                    sync.advanceInboxState(
                        identity.workspaceId,
                        request.operationId,
                        SyncInboxStatus.CONFLICT.wireValue,
                        SyncInboxStatus.RESOLVED.wireValue,
                    )
                check(transitioned == 1) { "sync conflict resolution state compare-and-set failed" }
                // Reads the receipt back and requires it to equal the row just inserted before
                // reporting success.
                check(
                    sync.getInboxConflictResolutionReceipt(identity.workspaceId, request.operationId) ==
                        receipt,
                )
                SyncConflictResolutionResult.Success(SyncConflictResolutionOutcome.RESOLVED, receipt)
            }
        } catch (_: Exception) {
            failed(SyncConflictRepositoryFailure.STORAGE_UNAVAILABLE)
        }
    }

    /**
     * Closes the database given to or opened by this repository, so it must not be used
     * afterwards.
     */
    override fun close() {
        database.close()
    }

    private data class SelectedMetadata(
        val title: String,
        val archived: Boolean,
    )

    /**
     * KEEP_LOCAL and USE_INCOMING copy both fields from one side; MANUAL takes both fields from
     * the request and checks the title again.
     */
    private fun selectMetadata(
        request: SyncConflictResolutionRequest,
        localTitle: String,
        localArchived: Boolean,
        incoming: SyncInboxMeetingMetadataRevisionRow,
    ): SelectedMetadata? { return when (request.choice) {
        SyncConflictResolutionChoice.KEEP_LOCAL -> SelectedMetadata(localTitle, localArchived)
        SyncConflictResolutionChoice.USE_INCOMING -> SelectedMetadata(incoming.title, incoming.archived)
        SyncConflictResolutionChoice.MANUAL -> {
            val title = request.manualTitle ?: return null
            val archived = request.manualArchived ?: return null
            if (runCatching { requireValidSharedTitle(title) }.isFailure) {
                return null
            }
            SelectedMetadata(title, archived)
        }
    }
    }

    /**
     * Any failed requirement makes the request invalid. Non-manual choices must leave both manual
     * fields null, so a request cannot mix a preset choice with manual values.
     */
    private fun isValidRequest(request: SyncConflictResolutionRequest): Boolean = runCatching {
        require(request.operationId.matches(UUID7_PATTERN))
        require(request.expectedIncomingRevisionSha256.matches(SHA256_PATTERN))
        require(request.expectedLocalRevisionSha256.matches(SHA256_PATTERN))
        if (request.choice == SyncConflictResolutionChoice.MANUAL) {
            requireValidSharedTitle(requireNotNull(request.manualTitle))
            requireNotNull(request.manualArchived)
        } else {
            require(request.manualTitle == null && request.manualArchived == null)
        }
    }.isSuccess

    /**
     * Non-manual replays compare only the choice and the two revision hashes; manual replays must
     * also repeat the same title and archived flag.
     */
    private fun SyncInboxConflictResolutionReceiptRow.matches(
        request: SyncConflictResolutionRequest,
    ): Boolean =
        choice == request.choice.wireValue &&
            incomingRevisionSha256 == request.expectedIncomingRevisionSha256 &&
            localRevisionSha256 == request.expectedLocalRevisionSha256 &&
            when (request.choice) {
                SyncConflictResolutionChoice.MANUAL ->
                    selectedTitle == request.manualTitle &&
                        selectedArchived == request.manualArchived
                else -> true
            }

    /**
     * Argument failures become INVALID_REQUEST and every other exception becomes
     * STORAGE_UNAVAILABLE.
     */
    private fun safely(
        block: () -> SyncConflictPageResult,
    ): SyncConflictPageResult = try {
        block()
    } catch (_: IllegalArgumentException) {
        SyncConflictPageResult.Failed(SyncConflictRepositoryFailure.INVALID_REQUEST)
    } catch (_: Exception) {
        SyncConflictPageResult.Failed(SyncConflictRepositoryFailure.STORAGE_UNAVAILABLE)
    }

    private companion object {
        const val DEFAULT_PAGE_SIZE = 25
        /**
         * Accepts only lowercase ids with version digit 7 and a variant digit of 8, 9, a or b.
         */
        val UUID7_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
        /**
         * Exactly 64 lowercase hex characters, the hex form of a SHA-256 digest.
         */
        val SHA256_PATTERN = Regex("[0-9a-f]{64}")
        val ACTIVE_STATUSES =
            setOf(
                MeetingHistoryStatus.RECORDING.wireName,
                MeetingHistoryStatus.PAUSED.wireName,
                MeetingHistoryStatus.PROCESSING.wireName,
                MeetingHistoryStatus.RECOVERY_NEEDED.wireName,
            )
        /**
         * Always prints exactly six fraction digits and a literal Z; an instant 1.5 ms past a
         * whole second prints the fraction .001500.
         */
        val TIMESTAMP =
            DateTimeFormatterBuilder()
                .append(DateTimeFormatter.ISO_LOCAL_DATE)
                .appendLiteral('T')
                .appendPattern("HH:mm:ss")
                .appendFraction(ChronoField.NANO_OF_SECOND, 6, 6, true)
                .appendLiteral('Z')
                .toFormatter(Locale.ROOT)
                .withZone(ZoneOffset.UTC)

        /** Formats a microsecond-precision instant with a four-digit year as a UTC timestamp. */
        fun canonicalTimestamp(value: Instant): String {
            // Instants built from epoch milliseconds always pass the microsecond check; a year
            // outside 1..9999 throws.
            require(value.nano % 1_000 == 0)
            require(value.atOffset(ZoneOffset.UTC).year in 1..9999)
            return TIMESTAMP.format(value)
        }

        /**
         * Shared by resolve and its transaction body so every failure path returns the same result
         * type.
         */
        fun failed(reason: SyncConflictRepositoryFailure): SyncConflictResolutionResult.Failed =
            SyncConflictResolutionResult.Failed(reason)
    }
}

/*
 * Copies a SyncOperation into a database row field by field. Only the entity kind changes form:
 * the row stores its wireValue string. Every other value goes across as it is, so the row mirrors
 * the operation.
 */
internal fun SyncOperation.toSyncOperationRow(): SyncOperationRow =
    SyncOperationRow(
        operationId = operationId,
        originWorkspaceId = originWorkspaceId,
        originDeviceId = originDeviceId,
        deviceSequence = deviceSequence,
        entityKind = entityKind.wireValue,
        entityId = entityId,
        baseVersion = baseVersion,
        resultVersion = resultVersion,
        occurredAtUtc = occurredAtUtc,
        tombstone = tombstone,
        payloadJson = payloadCanonicalJson,
        payloadSha256 = payloadSha256,
        operationSha256 = operationSha256,
        kind = kind,
        schemaVersion = schemaVersion,
    )
