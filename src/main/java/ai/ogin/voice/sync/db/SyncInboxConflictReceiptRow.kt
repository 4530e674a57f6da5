/*
 * Describes an incoming sync operation that was rejected against local state, and validates
 * everything when it is built, so an invalid instance cannot exist. The init block checks ids and
 * hashes against the shared patterns and checks the version arithmetic. Local fields and observed
 * fields must each be all set or all null. A private set of reasons decides whether the observed
 * evidence is required or forbidden.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.MeetingHistoryStatus
import ai.ogin.voice.history.db.MeetingRow
import ai.ogin.voice.sync.parseCanonicalTimestamp

data class SyncInboxConflictReceiptRow(
    val workspaceId: String,
    val operationId: String,
    val reason: String,
    val operationSha256: String,
    val incomingRevisionSha256: String,
    val incomingBaseVersion: Long,
    val incomingResultVersion: Long,
    val localVersion: Long?,
    val localRevisionSha256: String?,
    val recordedAtUtc: String,
    val observedMeetingStatus: String? = null,
    val observedProjectionVersion: Long? = null,
    val observedProjectionRevisionSha256: String? = null,
) {
    init {
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(MeetingRow.MEETING_ID_PATTERN.matches(operationId))
        // The result is discarded; the call is made only to validate reason.
        SyncInboxConflictReason.fromWireValue(reason)
        require(MeetingRow.SHA256_PATTERN.matches(operationSha256))
        require(MeetingRow.SHA256_PATTERN.matches(incomingRevisionSha256))
        // Excluding Long.MAX_VALUE keeps base + 1 on the next line from overflowing; for example,
        // base 4 requires a result of 5.
        require(incomingBaseVersion >= 0L && incomingBaseVersion != Long.MAX_VALUE)
        require(incomingResultVersion == incomingBaseVersion + 1L)
        localVersion?.let { require(it >= 0L) }
        localRevisionSha256?.let { require(MeetingRow.SHA256_PATTERN.matches(it)) }
        // The local version and local hash always appear together.
        require((localVersion == null) == (localRevisionSha256 == null))

        // Observed evidence is either fully present or fully absent.
        val observedEvidence = listOf(
            observedMeetingStatus,
            observedProjectionVersion,
            observedProjectionRevisionSha256,
        )
        require(observedEvidence.all { it == null } || observedEvidence.all { it != null })
        observedMeetingStatus?.let { status ->
            require(MeetingHistoryStatus.entries.any { it.wireName == status })
            // Given the all-or-none check, these are non-null whenever status is.
            require(observedProjectionVersion!! >= 0L)
            require(MeetingRow.SHA256_PATTERN.matches(observedProjectionRevisionSha256!!))
        }
        // Reasons in the set must carry observed evidence; all other reasons must omit it.
        if (reason in OBSERVED_EVIDENCE_REASONS) {
            require(observedMeetingStatus != null)
        } else {
            require(observedMeetingStatus == null)
        }

        parseCanonicalTimestamp(recordedAtUtc)
    }

    private companion object {
        /**
         * The set holds wire strings because reason is stored as a string.
         */
        val OBSERVED_EVIDENCE_REASONS = setOf(
            SyncInboxConflictReason.BASE_VERSION_MISMATCH.wireValue,
            SyncInboxConflictReason.PROJECTION_MISMATCH.wireValue,
            SyncInboxConflictReason.ACTIVE_MEETING_ARCHIVE_FORBIDDEN.wireValue,
        )
    }
}
