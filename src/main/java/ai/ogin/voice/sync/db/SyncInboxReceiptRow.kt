/*
 * Records that an operation was received, and checks every field when the row is built.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow

import java.time.Instant
import java.time.ZoneOffset

data class SyncInboxReceiptRow(
    val workspaceId: String,
    val operationId: String,
    val operationSha256: String,
    val receivedAtUtc: String,
) {
    init {
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(MeetingRow.MEETING_ID_PATTERN.matches(operationId))
        require(MeetingRow.SHA256_PATTERN.matches(operationSha256))
        require(CANONICAL_UTC_MICROSECOND_PATTERN.matches(receivedAtUtc))
        // The regex accepts any four-digit year, including 0000, which parses but falls outside
        // 1..9999 and is rejected here.
        val year = Instant.parse(receivedAtUtc).atOffset(ZoneOffset.UTC).year
        require(year in 1..9999)
    }

    private companion object {
        val CANONICAL_UTC_MICROSECOND_PATTERN =
            Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{6}Z")
    }
}
