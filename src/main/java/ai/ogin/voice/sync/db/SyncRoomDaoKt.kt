/*
 * Validates the meeting-metadata revision chains and conflict receipts that the sync layer relies
 * on, using only DAO lookups. The core check walks a sync head's revisions from its version down
 * to version 0. The evidence check adds that the head's local projection row must rehash to its
 * own SHA-256 and agree with the shared head on title and archived. The three conflict validators
 * rebuild a historical head from a receipt and accept the receipt only if that head passes the
 * evidence check and the recorded mismatch really holds.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.MeetingHistoryStatus
import ai.ogin.voice.history.db.MeetingMetadataRevision
import ai.ogin.voice.history.db.MeetingRow
import ai.ogin.voice.sync.MeetingMetadataSyncRevision

private const val MAX_SYNC_METADATA_LINEAGE_DEPTH = 10_000

private val ACTIVE_MEETING_STATUSES = setOf(
    MeetingHistoryStatus.RECORDING.wireName,
    MeetingHistoryStatus.PAUSED.wireName,
    MeetingHistoryStatus.PROCESSING.wireName,
    MeetingHistoryStatus.RECOVERY_NEEDED.wireName
)

// Walks the base revisions back to version 0, bounded by MAX_SYNC_METADATA_LINEAGE_DEPTH steps.
fun SyncRoomDao.hasValidMeetingMetadataHeadLineage(head: SyncMeetingMetadataHeadRow): Boolean {
    // Each step must find a revision whose SHA and version are exactly the expected ones. For
    // example, a head at version 2 needs three lookups (v2, v1, v0), and only v0 may have a null
    // base. A head at version 10,000 or higher runs out of steps and returns false.
    var expectedSha256 = head.revisionSha256
    var expectedVersion = head.syncVersion
    repeat(MAX_SYNC_METADATA_LINEAGE_DEPTH) {
        // A failed lookup or conversion is treated the same as a missing revision, so the lineage
        // is rejected instead of the call throwing.
        val revision = runCatching {
            getSyncMeetingMetadataRevision(head.workspaceId, expectedSha256)?.toRevision()
        }.getOrNull() ?: return false
        if (revision.workspaceId != head.workspaceId ||
            revision.meetingId != head.meetingId ||
            revision.metadataVersion != expectedVersion ||
            revision.revisionSha256 != expectedSha256
        ) {
            return false
        }
        if (expectedVersion == 0L) return revision.baseRevisionSha256 == null
        expectedSha256 = revision.baseRevisionSha256 ?: return false
        expectedVersion -= 1L
    }
    return false
}

fun SyncRoomDao.hasRevisionInValidMeetingMetadataHeadLineage(
    head: SyncMeetingMetadataHeadRow,
    ancestorSha256: String
): Boolean {
    // The chain is fully validated first, so this second walk only searches for the ancestor. The
    // ancestor may be the head itself.
    if (!hasValidMeetingMetadataHeadLineage(head)) return false
    var currentSha256 = head.revisionSha256
    var currentVersion = head.syncVersion
    // At version 0 the base is null, so an ancestor that is never matched ends at the elvis return
    // rather than at the loop bound.
    while (currentVersion >= 0L) {
        if (currentSha256 == ancestorSha256) return true
        val current = getSyncMeetingMetadataRevision(head.workspaceId, currentSha256)
            ?.toRevision()
            ?: return false
        currentSha256 = current.baseRevisionSha256 ?: return false
        currentVersion -= 1L
    }
    return false
}

fun SyncRoomDao.hasConsistentMeetingMetadataProjection(
    head: SyncMeetingMetadataHeadRow,
    meeting: MeetingRow
): Boolean {
    // Only the head's projection fields must match the meeting row. The head's sync version may
    // differ from the meeting's metadata version.
    if (head.workspaceId != meeting.workspaceId || head.meetingId != meeting.meetingId) return false
    if (head.projectionVersion != meeting.metadataVersion ||
        head.projectionRevisionSha256 != meeting.metadataRevisionSha256
    ) return false
    if (!hasValidMeetingMetadataHeadEvidence(head)) return false
    // The stored revision must equal the one built from the meeting, including observedAtEpochMs
    // taken from updatedAtEpochMs. A row with the same SHA but a different timestamp fails here.
    return getRevisionForWorkspace(meeting.workspaceId, meeting.metadataRevisionSha256) ==
        meeting.toMetadataRevisionEvidence()
}

fun SyncRoomDao.ensureMeetingMetadataProjectionEvidence(meeting: MeetingRow) {
    val expected = meeting.toMetadataRevisionEvidence()
    val existing = getRevisionForWorkspace(meeting.workspaceId, meeting.metadataRevisionSha256)
    // An existing row is never overwritten. If it differs from the expected row, or the insert did
    // not persist, the check below throws IllegalStateException.
    if (existing == null) {
        insertRevision(expected)
    }
    check(getRevisionForWorkspace(meeting.workspaceId, meeting.metadataRevisionSha256) == expected) {
        "meeting metadata projection evidence is not durable"
    }
}

fun SyncRoomDao.hasValidMeetingMetadataHeadEvidence(head: SyncMeetingMetadataHeadRow): Boolean {
    if (!hasValidMeetingMetadataHeadLineage(head)) return false
    // The shared head's content is read from the sync revision table, while the projection is read
    // from the local revision table. Only title and archived are compared between the two.
    val sharedHead = runCatching {
        getSyncMeetingMetadataRevision(head.workspaceId, head.revisionSha256)?.toRevision()
    }.getOrNull() ?: return false
    val projection = getRevisionForWorkspace(head.workspaceId, head.projectionRevisionSha256) ?: return false
    return projection.isExactProjectionEvidence(
        workspaceId = head.workspaceId,
        meetingId = head.meetingId,
        version = head.projectionVersion,
        revisionSha256 = head.projectionRevisionSha256
    ) &&
        sharedHead.title == projection.title &&
        sharedHead.archived == projection.archived
}

fun SyncRoomDao.hasValidBaseConflictEvidence(
    receipt: SyncInboxConflictReceiptRow,
    incoming: MeetingMetadataSyncRevision
): Boolean {
    if (receipt.reason != SyncInboxConflictReason.BASE_VERSION_MISMATCH.wireValue) return false
    val historicalHead = receipt.toHistoricalSharedHead(incoming.meetingId) ?: return false
    if (!hasValidMeetingMetadataHeadEvidence(historicalHead)) return false
    // The receipt is valid only if the real head differed from what the incoming revision claimed
    // as its base. For example, a head at v5 against an incoming base of v4 passes, but a matching
    // version and SHA fail.
    return historicalHead.syncVersion != receipt.incomingBaseVersion ||
        historicalHead.revisionSha256 != incoming.baseRevisionSha256
}

fun SyncRoomDao.hasValidProjectionConflictEvidence(
    receipt: SyncInboxConflictReceiptRow,
    incoming: MeetingMetadataSyncRevision
): Boolean {
    if (receipt.reason != SyncInboxConflictReason.PROJECTION_MISMATCH.wireValue) return false
    // The receipt's observedProjection fields are used as the head's projection, and its local
    // fields are used as the projection row that was actually found.
    val expectedProjectionVersion = receipt.observedProjectionVersion ?: return false
    val expectedProjectionSha256 = receipt.observedProjectionRevisionSha256 ?: return false
    val observedProjectionVersion = receipt.localVersion ?: return false
    val observedProjectionSha256 = receipt.localRevisionSha256 ?: return false
    // This historical head uses the incoming base as its sync position, so the sender's base
    // itself must have a valid lineage.
    val historicalHead = SyncMeetingMetadataHeadRow(
        workspaceId = receipt.workspaceId,
        meetingId = incoming.meetingId,
        syncVersion = receipt.incomingBaseVersion,
        revisionSha256 = incoming.baseRevisionSha256 ?: return false,
        projectionVersion = expectedProjectionVersion,
        projectionRevisionSha256 = expectedProjectionSha256
    )
    if (!hasValidMeetingMetadataHeadEvidence(historicalHead)) return false
    val observed = getRevisionForWorkspace(receipt.workspaceId, observedProjectionSha256) ?: return false
    return observed.isExactProjectionEvidence(
        workspaceId = receipt.workspaceId,
        meetingId = incoming.meetingId,
        version = observedProjectionVersion,
        revisionSha256 = observedProjectionSha256
    ) &&
        (expectedProjectionVersion != observedProjectionVersion ||
            expectedProjectionSha256 != observedProjectionSha256)
}

fun SyncRoomDao.hasValidActiveArchiveConflictEvidence(
    receipt: SyncInboxConflictReceiptRow,
    incoming: MeetingMetadataSyncRevision
): Boolean {
    if (receipt.reason != SyncInboxConflictReason.ACTIVE_MEETING_ARCHIVE_FORBIDDEN.wireValue) return false
    val localVersion = receipt.localVersion ?: return false
    val localRevisionSha256 = receipt.localRevisionSha256 ?: return false
    val observedStatus = receipt.observedMeetingStatus ?: return false
    // The value is only required to be present here. toHistoricalSharedHead reads it again below.
    receipt.observedProjectionVersion ?: return false
    val projectionRevisionSha256 = receipt.observedProjectionRevisionSha256 ?: return false
    if (observedStatus !in ACTIVE_MEETING_STATUSES) return false
    // The incoming revision must be a single step from the local head. For example, local v7 needs
    // base 7, result 8 and the same base SHA, so any other mismatch is not treated as an archive
    // conflict.
    if (localVersion != receipt.incomingBaseVersion ||
        localVersion + 1L != receipt.incomingResultVersion ||
        localRevisionSha256 != incoming.baseRevisionSha256
    ) return false
    val historicalHead = receipt.toHistoricalSharedHead(incoming.meetingId) ?: return false
    if (!hasValidMeetingMetadataHeadEvidence(historicalHead)) return false
    val projection = getRevisionForWorkspace(receipt.workspaceId, projectionRevisionSha256) ?: return false
    // The final condition is that the incoming archived flag differs from the projection's,
    // meaning the change would archive or unarchive a meeting still in an active status.
    return localVersion == historicalHead.syncVersion &&
        localRevisionSha256 == historicalHead.revisionSha256 &&
        incoming.archived != projection.archived
}

/**
 * Returns null when any of the four local or observed fields is missing. Callers turn that null
 * into a rejected receipt.
 */
private fun SyncInboxConflictReceiptRow.toHistoricalSharedHead(meetingId: String): SyncMeetingMetadataHeadRow? {
    return SyncMeetingMetadataHeadRow(
        workspaceId = workspaceId,
        meetingId = meetingId,
        syncVersion = localVersion ?: return null,
        revisionSha256 = localRevisionSha256 ?: return null,
        projectionVersion = observedProjectionVersion ?: return null,
        projectionRevisionSha256 = observedProjectionRevisionSha256 ?: return null
    )
}

private fun MeetingRow.toMetadataRevisionEvidence(): MeetingMetadataRevisionRow {
    return MeetingMetadataRevisionRow(
        workspaceId = workspaceId,
        meetingId = meetingId,
        metadataVersion = metadataVersion,
        revisionSha256 = metadataRevisionSha256,
        originDeviceId = originDeviceId,
        sessionId = sessionId,
        title = title,
        archived = archived,
        updatedAtEpochMs = updatedAtEpochMs
    )
}

private fun MeetingMetadataRevisionRow.isExactProjectionEvidence(
    workspaceId: String,
    meetingId: String,
    version: Long,
    revisionSha256: String
): Boolean {
    // The SHA is recomputed from the row's own content, and a hashing failure yields null. A null
    // never equals the requested SHA, so the row is rejected.
    val expectedSha256 = runCatching {
        MeetingMetadataRevision.sha256(
            workspaceId = this.workspaceId,
            originDeviceId = originDeviceId,
            sessionId = sessionId,
            meetingId = this.meetingId,
            title = title,
            archived = archived,
            metadataVersion = metadataVersion
        )
    }.getOrNull()
    // The stored SHA, the requested SHA and the recomputed SHA must all agree, together with the
    // workspace, meeting and version.
    return this.workspaceId == workspaceId &&
        this.meetingId == meetingId &&
        metadataVersion == version &&
        this.revisionSha256 == revisionSha256 &&
        expectedSha256 == revisionSha256
}
