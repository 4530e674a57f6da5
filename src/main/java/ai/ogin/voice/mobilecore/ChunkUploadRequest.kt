/*
 * Immutable data class for one chunk upload: idempotency key, workspace, meeting and session ids,
 * target device hash, relative path, expected SHA-256 and byte count.
 */
package ai.ogin.voice.mobilecore

data class ChunkUploadRequest(
    val idempotencyKey: String,
    val workspaceId: String,
    val meetingId: String,
    val sessionId: String,
    val targetDeviceIdSha256: String,
    val relativePath: String,
    val expectedSha256: String,
    val byteCount: Long,
)
