/*
 * Describes a committed PCM chunk on disk by its session, sequence, path, timing, size, format and
 * hashes. The init block rejects any set of values that breaks the chunk contract by throwing
 * IllegalArgumentException. The companion factory builds one from a ChunkCommit, so every commit
 * passes through the same checks.
 */
package ai.ogin.voice.mobilecore

/**
 * Reopen reference to a durable PCM chunk. It never carries the chunk byte
 * array, only the path, timing, format and hashes of the committed chunk.
 */
data class PcmChunkReference(
    val recordingSessionId: String,
    val chunkSequence: Long,
    val relativePath: String,
    val startMonotonicUs: Long,
    val frameCount: Long,
    val durationUs: Long,
    val byteCount: Long,
    val format: PcmFormat,
    val contentSha256: String,
    val metadataSha256: String,
) {
    init {
        requirePortableId("recording session id", recordingSessionId)
        // Eight digits are the most the zero-padded path can hold, so sequences run from 1 to
        // 99,999,999.
        require(chunkSequence in 1 until 100_000_000L) { "chunk sequence is outside the portable path contract" }
        // Sequence 7 must have the path audio/chunks/00000007.pcm; any other path is rejected.
        require(relativePath == "audio/chunks/${chunkSequence.toString().padStart(8, '0')}.pcm") {
            "PCM reference must point at the canonical durable chunk path"
        }
        require(startMonotonicUs >= 0L) { "chunk start cannot be negative" }
        require(frameCount > 0L) { "chunk reference must contain frames" }
        // Bytes equal frames times channels times bytes per sample, so 480 frames of 16-bit stereo
        // give 480 × 2 × 2 = 1920. multiplyExact throws ArithmeticException instead of wrapping on
        // overflow.
        val expectedByteCount = Math.multiplyExact(
            frameCount,
            Math.multiplyExact(format.channelCount.toLong(), (format.bitDepth / 8).toLong()),
        )
        require(byteCount == expectedByteCount) { "chunk reference bytes must match frames and PCM format" }
        // Integer division truncates to whole microseconds: 480 frames at 48,000 Hz give 10,000
        // µs, and 1 frame at 44,100 Hz gives 22.
        val expectedDurationUs = Math.multiplyExact(frameCount, 1_000_000L) / format.sampleRateHz
        require(durationUs == expectedDurationUs && durationUs > 0L) { "chunk reference duration must match frames and sample rate" }
        requireSha256("chunk content hash", contentSha256)
        requireSha256("chunk metadata hash", metadataSha256)
    }

    companion object {
        /**
         * Copies the commit's fields one to one, with its sha256 becoming the content hash.
         */
        fun fromCommittedChunk(
            recordingSessionId: String,
            chunk: ChunkCommit,
        ): PcmChunkReference =
            PcmChunkReference(
                recordingSessionId = recordingSessionId,
                chunkSequence = chunk.sequence,
                relativePath = chunk.relativePath,
                startMonotonicUs = chunk.startMonotonicUs,
                frameCount = chunk.frameCount,
                durationUs = chunk.durationUs,
                byteCount = chunk.byteCount,
                format = chunk.format,
                contentSha256 = chunk.sha256,
                metadataSha256 = chunk.metadataSha256,
            )
    }
}
