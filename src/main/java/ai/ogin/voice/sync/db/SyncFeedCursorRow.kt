/*
 * Holds a workspace's stored sync feed cursor and checks every field when it is built, so a row
 * with a malformed hash, a negative position or a mismatched batch hash can't be constructed.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow
import ai.ogin.voice.sync.SyncFeedCursor

class SyncFeedCursorRow(
    val workspaceId: String,
    val cursorToken: String,
    val cursorSha256: String,
    val initialCursorSha256: String,
    val lastBatchSha256: String?,
    val localPosition: Long,
) {
    init {
        // The returned cursor is discarded; the call is made only to check the workspace id and
        // token together as a cursor.
        SyncFeedCursor.fromWire(
            workspaceId,
            cursorToken,
        )
        require(MeetingRow.SHA256_PATTERN.matches(cursorSha256))
        require(MeetingRow.SHA256_PATTERN.matches(initialCursorSha256))
        lastBatchSha256?.let { require(MeetingRow.SHA256_PATTERN.matches(it)) }
        require(localPosition >= 0L)
        // A batch hash is present exactly when the cursor has advanced past position zero.
        require((localPosition == 0L) == (lastBatchSha256 == null))
    }

    /**
     * Masks the cursor token so that logging a row never prints it, while the hashes and the
     * position stay visible.
     */
    override fun toString(): String = "SyncFeedCursorRow(" +
        "workspaceId=$workspaceId, cursorToken=<redacted>, cursorSha256=$cursorSha256, " +
        "initialCursorSha256=$initialCursorSha256, lastBatchSha256=$lastBatchSha256, " +
        "localPosition=$localPosition)"
}
