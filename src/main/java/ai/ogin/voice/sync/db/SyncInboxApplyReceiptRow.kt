/*
 * Records an applied sync inbox operation with its hashes, version step, projection state and
 * time, and checks every field when it is built.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow
import ai.ogin.voice.sync.parseCanonicalTimestamp

data class SyncInboxApplyReceiptRow(
    val workspaceId: String,
    val operationId: String,
    val operationSha256: String,
    val revisionSha256: String,
    val baseVersion: Long,
    val resultVersion: Long,
    val projectionVersion: Long,
    val projectionRevisionSha256: String,
    val appliedAtUtc: String,
) {
    init {
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(MeetingRow.MEETING_ID_PATTERN.matches(operationId))
        require(MeetingRow.SHA256_PATTERN.matches(operationSha256))
        require(MeetingRow.SHA256_PATTERN.matches(revisionSha256))
        // Excluding Long.MAX_VALUE keeps baseVersion + 1 from overflowing in the next check; for
        // example, base 4 requires result 5.
        require(baseVersion >= 0L && baseVersion != Long.MAX_VALUE)
        require(resultVersion == baseVersion + 1L)
        // The projection version only needs to be non-negative and isn't tied to baseVersion.
        require(projectionVersion >= 0L)
        require(MeetingRow.SHA256_PATTERN.matches(projectionRevisionSha256))
        parseCanonicalTimestamp(appliedAtUtc)
    }
}
