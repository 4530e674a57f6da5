/*
 * Stores a workspace id with a batch hash and a cursor hash, and rejects any value that doesn't
 * match the MeetingRow patterns when it is built.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow

data class SyncFeedNoopReceiptRow(
    val workspaceId: String,
    val batchSha256: String,
    val cursorSha256: String,
) {
    init {
        // Workspace ids are checked against the meeting id pattern.
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(MeetingRow.SHA256_PATTERN.matches(batchSha256))
        require(MeetingRow.SHA256_PATTERN.matches(cursorSha256))
    }
}
