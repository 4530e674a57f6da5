/*
 * Validates one inbox operation's state row as it is built, so an instance with a bad id, an
 * unknown status or a mismatched reason can never exist.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow

data class SyncInboxStateRow(
    val workspaceId: String,
    val operationId: String,
    val status: String,
    val terminalReason: String? = null,
) {
    init {
        require(workspaceId.matches(MeetingRow.MEETING_ID_PATTERN))
        require(operationId.matches(MeetingRow.MEETING_ID_PATTERN))
        val parsedStatus = SyncInboxStatus.fromWireValue(status)
        require(
            terminalReason == null ||
                terminalReason == LEGACY_MISSING_REVISION_CONTENT,
        )
        // A reason is required exactly when the status is quarantined, so quarantined with null,
        // or staged with the legacy reason, both throw.
        require((parsedStatus == SyncInboxStatus.QUARANTINED) == (terminalReason != null))
    }

    companion object {
        const val LEGACY_MISSING_REVISION_CONTENT = "legacy_missing_revision_content"
    }
}
