/*
 * Describes one feed batch receipt in a hash-linked chain. Each receipt names the cursor hashes
 * before and after it and, except for the first, the previous batch's hash. Any malformed hash,
 * position or count throws IllegalArgumentException at construction.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingRow

data class SyncFeedBatchReceiptRow(
    val workspaceId: String,
    val batchSha256: String,
    val cursorBeforeSha256: String,
    val cursorAfterSha256: String,
    val previousBatchSha256: String?,
    val localPosition: Long,
    val operationCount: Int,
    val revisionCount: Int,
    val hasMore: Boolean,
) {
    init {
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(MeetingRow.SHA256_PATTERN.matches(batchSha256))
        require(MeetingRow.SHA256_PATTERN.matches(cursorBeforeSha256))
        require(MeetingRow.SHA256_PATTERN.matches(cursorAfterSha256))
        // A batch must move the cursor, so identical before and after hashes are rejected.
        require(cursorBeforeSha256 != cursorAfterSha256)
        previousBatchSha256?.let { require(MeetingRow.SHA256_PATTERN.matches(it)) }
        // Positions count from 1, and position 1 is the first batch in the chain.
        require(localPosition >= 1L)
        // The first batch has no predecessor; every later batch must name one.
        require((localPosition == 1L) == (previousBatchSha256 == null))
        // Both counts are capped at 100 per batch, and an empty batch with zero operations is
        // accepted.
        require(operationCount in 0..100)
        require(revisionCount in 0..100)
    }
}
