/*
 * Ids must be lowercase UUID version 7 text, the hash must be 64 lowercase hex characters, and the
 * size must be non-negative.
 */
package ai.ogin.voice.product

data class AndroidAudioSyncQueueRequest(
    val workspaceId: String,
    val meetingId: String,
    val audioArtifactId: String,
    val expectedSha256: String,
    val expectedSizeBytes: Long,
    val direction: AndroidAudioSyncDirection,
    val policy: AndroidAudioSyncPolicy,
    val explicitOptIn: Boolean,
)
