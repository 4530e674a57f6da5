/*
 * Pairs a chunk record with a SHA-256 string of its metadata.
 */
package ai.ogin.voice.capture

data class VerifiedCommittedChunk(
    val record: ChunkRecord,
    val metadataSha256: String
)
