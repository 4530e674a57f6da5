/*
 * Holds one receipt of how an inbox conflict was resolved, and construction fails with
 * IllegalArgumentException unless every id, hash, choice, title and timestamp passes its check, so
 * any instance that exists has passed them all. Ids and hashes are tested against the shared
 * MeetingRow patterns.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow
import ai.ogin.voice.sync.parseCanonicalTimestamp
import ai.ogin.voice.sync.requireValidSharedTitle

data class SyncInboxConflictResolutionReceiptRow(
    val workspaceId: String,
    val operationId: String,
    val choice: String,
    val actorId: String,
    val incomingRevisionSha256: String,
    val localRevisionSha256: String,
    val selectedTitle: String,
    val selectedArchived: Boolean,
    val resultOperationId: String,
    val resultOperationSha256: String,
    val resultRevisionSha256: String,
    val resolvedAtUtc: String
) {
    init {
        require(workspaceId.matches(MeetingRow.MEETING_ID_PATTERN))
        require(operationId.matches(MeetingRow.MEETING_ID_PATTERN))
        // The parsed value is discarded; the call is made only so that a choice string it rejects
        // stops construction.
        SyncConflictResolutionChoice.fromWireValue(choice)
        require(actorId.matches(MeetingRow.MEETING_ID_PATTERN))
        require(incomingRevisionSha256.matches(MeetingRow.SHA256_PATTERN))
        require(localRevisionSha256.matches(MeetingRow.SHA256_PATTERN))
        requireValidSharedTitle(selectedTitle)
        require(resultOperationId.matches(MeetingRow.MEETING_ID_PATTERN))
        require(resultOperationSha256.matches(MeetingRow.SHA256_PATTERN))
        require(resultRevisionSha256.matches(MeetingRow.SHA256_PATTERN))
        // The timestamp is checked as stored text; it is never parsed into a time value here.
        parseCanonicalTimestamp(resolvedAtUtc)
    }
}
