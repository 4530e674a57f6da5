/*
 * Validates a row that pairs a recorded incoming sync conflict with the local meeting's shadow
 * state, so every instance holds well-formed IDs, hashes, titles and timestamps.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.MeetingHistoryStatus
import ai.ogin.voice.history.db.MeetingRow
import ai.ogin.voice.sync.parseCanonicalTimestamp
import ai.ogin.voice.sync.requireValidSharedTitle

data class SyncConflictProjectionRow(
    val workspaceId: String,
    val operationId: String,
    val reason: String,
    val recordedAtUtc: String,
    val meetingId: String,
    val incomingTitle: String,
    val incomingArchived: Boolean,
    val incomingRevisionSha256: String,
    val localTitle: String?,
    val localArchived: Boolean?,
    val localRevisionSha256: String?,
    val localUpdatedAtEpochMs: Long?,
    val localStatus: String?,
) {
    init {
        // Workspace and operation IDs must match the same pattern as meeting IDs.
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(MeetingRow.MEETING_ID_PATTERN.matches(operationId))
        // The parsed reason is discarded, so the call runs only for its check.
        SyncInboxConflictReason.fromWireValue(reason)
        parseCanonicalTimestamp(recordedAtUtc)
        require(MeetingRow.MEETING_ID_PATTERN.matches(meetingId))
        requireValidSharedTitle(incomingTitle)
        require(MeetingRow.SHA256_PATTERN.matches(incomingRevisionSha256))
        // Collects the five local fields so their presence is judged as one unit: a non-null title
        // with a null status fails.
        val shadowFields = listOf(
            localTitle,
            localArchived,
            localRevisionSha256,
            localUpdatedAtEpochMs,
            localStatus,
        )
        // The local side is either entirely present or entirely absent.
        require(shadowFields.all { it == null } || shadowFields.none { it == null })
        // The checks below run only when the local side exists, and zero or negative update times
        // are rejected.
        localTitle?.let(::requireValidSharedTitle)
        localRevisionSha256?.let { require(MeetingRow.SHA256_PATTERN.matches(it)) }
        localUpdatedAtEpochMs?.let { require(it > 0L) }
        localStatus?.let { MeetingHistoryStatus.fromWireName(it) }
    }
}
