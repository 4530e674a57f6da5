/*
 * Records one chunk commit as stored for a session, with flags for atomic publication and a
 * completed durability barrier.
 */
package ai.ogin.voice.mobilecore

data class StoredChunkEvidence(
    val sessionId: String,
    val chunk: ChunkCommit,
    val persistedByteCount: Long,
    val persistedSha256: String,
    val atomicallyPublished: Boolean,
    val durabilityBarrierCompleted: Boolean,
) {
    /**
     * Runs on every construction, copy() included, so no instance can hold an invalid id, count or
     * hash.
     */
    init {
        requirePortableId("session id", sessionId)
        require(persistedByteCount > 0) { "persisted chunk must not be empty" }
        requireSha256("persisted chunk hash", persistedSha256)
    }
}
