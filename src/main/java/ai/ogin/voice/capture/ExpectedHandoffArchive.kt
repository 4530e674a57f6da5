/*
 * Holds meeting and session ids, two SHA-256 digest strings and chunk records.
 */
package ai.ogin.voice.capture

data class ExpectedHandoffArchive(
    val meetingId: String,
    val sessionId: String,
    val chunkManifestSha256: String,
    val originalAudioSha256: String,
    val chunks: List<ChunkRecord>,
)
