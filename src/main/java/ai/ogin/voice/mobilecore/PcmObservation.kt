/*
 * Selects a frame range inside one chunk reference and derives its byte size, duration, monotonic
 * start and end, and a SHA-256 idempotency key. Every derived field is computed once at
 * construction, after the init checks confirm that the range fits inside the chunk.
 */
package ai.ogin.voice.mobilecore

/**
 * Exact semantic work unit for a durable live PCM processor. The idempotency
 * key binds the recording session, observation sequence, the chunk's
 * metadata digest, the frame offset and the frame count.
 */
data class PcmObservation(
    val sequence: Long,
    val chunk: PcmChunkReference,
    val offsetFrames: Long = 0L,
    val frameCount: Long = chunk.frameCount,
) {
    init {
        require(sequence > 0L) { "observation sequence must be positive" }
        require(offsetFrames >= 0L) { "observation frame offset cannot be negative" }
        require(frameCount > 0L) { "observation must reference frames" }
        // addExact stops a huge offset plus count from wrapping to a negative value and slipping
        // past the bound.
        require(Math.addExact(offsetFrames, frameCount) <= chunk.frameCount) { "observation exceeds its durable PCM chunk" }
    }

    val bytesPerFrame: Long =
        Math.multiplyExact(
            chunk.format.channelCount.toLong(),
            (chunk.format.bitDepth / 8).toLong(),
        )
    val referencedByteCount: Long =
        Math.multiplyExact(frameCount, bytesPerFrame)
    val durationUs: Long =
        Math.multiplyExact(frameCount, 1_000_000L) / chunk.format.sampleRateHz
    /**
     * An offset of 480 frames at 48,000 Hz starts 10,000 µs after the chunk. Start and duration
     * are truncated separately, so the end can fall up to a microsecond short of the exact time.
     */
    val startMonotonicUs: Long =
        Math.addExact(
            chunk.startMonotonicUs,
            Math.multiplyExact(offsetFrames, 1_000_000L) / chunk.format.sampleRateHz,
        )
    val endMonotonicUs: Long =
        Math.addExact(startMonotonicUs, durationUs)
    val idempotencyKey: String =
        CanonicalSha256.of(
            "ogin.mobile.live_pcm_observation.v1",
            chunk.recordingSessionId,
            sequence,
            chunk.metadataSha256,
            offsetFrames,
            frameCount,
        )
}
