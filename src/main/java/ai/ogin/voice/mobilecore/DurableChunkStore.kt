/*
 * Contract for per-session chunk storage that reports persistence evidence back.
 */
package ai.ogin.voice.mobilecore

interface DurableChunkStore {
    fun putIfAbsent(sessionId: String, chunk: ChunkCommit, pcmBytes: ByteArray): StoredChunkEvidence
    fun list(sessionId: String): List<StoredChunkEvidence>
}
