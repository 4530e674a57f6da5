/*
 * Ties recording-session chunk commits to durable storage: PCM bytes are checked against the
 * chunk's declared size and SHA-256, then stored. The chunk is committed only after the store's
 * evidence matches and reports atomic publication with a completed durability barrier.
 * Reconciliation replays every stored chunk through the same checks and commit path.
 */
package ai.ogin.voice.mobilecore

import java.io.IOException
import java.security.NoSuchAlgorithmException

class DurableChunkWriter(
    private val sessions: RecordingSessionMachine,
    private val chunks: DurableChunkStore,
) {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun persistThenCommit(
        sessionId: String,
        chunk: ChunkCommit,
        pcmBytes: ByteArray,
    ): RecordingSessionSnapshot {
        validatePayload(chunk, pcmBytes)
        // The store receives its own copy, so later changes to the caller's array cannot alter
        // what was stored.
        val evidence = chunks.putIfAbsent(sessionId, chunk, pcmBytes.copyOf())
        validateEvidence(sessionId, chunk, evidence)
        // Commit runs last, so any failed check throws before the session machine is touched.
        return sessions.commitChunk(sessionId, chunk)
    }

    fun reconcileStoredChunks(sessionId: String): RecordingSessionSnapshot {
        var snapshot = sessions.snapshot(sessionId)
        require(snapshot.state == RecordingState.RECORDING) {
            "durable chunk reconciliation requires restored recording state"
        }
        // Sorting by sequence replays chunks in order; an empty list returns the snapshot
        // unchanged.
        chunks.list(sessionId)
            .sortedBy { it.chunk.sequence }
            .forEach { evidence ->
                validateEvidence(sessionId, evidence.chunk, evidence)
                snapshot = sessions.commitChunk(sessionId, evidence.chunk)
            }
        return snapshot
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun validatePayload(chunk: ChunkCommit, pcmBytes: ByteArray) {
        require(pcmBytes.size.toLong() == chunk.byteCount) { "PCM payload size does not match chunk metadata" }
        require(RawSha256.of(pcmBytes) == chunk.sha256) { "PCM payload hash does not match chunk metadata" }
    }

    private fun validateEvidence(sessionId: String, chunk: ChunkCommit, evidence: StoredChunkEvidence) {
        require(evidence.sessionId == sessionId) { "durable evidence belongs to another session" }
        require(evidence.chunk == chunk) { "durable evidence metadata mismatch" }
        require(evidence.persistedByteCount == chunk.byteCount) {
            "durable byte count mismatch"
        }
        require(evidence.persistedSha256 == chunk.sha256) { "durable hash mismatch" }
        // Both flags must be true; a matching size and hash alone are not enough.
        require(evidence.atomicallyPublished && evidence.durabilityBarrierCompleted) {
            "chunk is not durably and atomically published"
        }
    }
}
