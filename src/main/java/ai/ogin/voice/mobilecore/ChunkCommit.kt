/*
 * Describes one committed chunk of PCM audio: its place in the sequence and on the monotonic
 * clock, its size, content hash and format, and the device and input provenance hashes it came
 * from. Construction checks the fields. It then derives the chunk's storage path, its duration and
 * a canonical hash over all the metadata.
 */
package ai.ogin.voice.mobilecore

import java.time.Instant

/** Immutable metadata for one committed PCM chunk. */
data class ChunkCommit(
    val sequence: Long,
    val startMonotonicUs: Long,
    val wallClockUtc: Instant,
    val frameCount: Long,
    val byteCount: Long,
    val gapBeforeUs: Long,
    val sha256: String,
    val format: PcmFormat,
    val deviceIdSha256: String,
    val inputProvenanceSha256: String,
    val schemaVersion: Int = 1,
) {
    init {
        // The upper bound is the largest eight-digit number, so relativePath never needs more than
        // its eight padded digits.
        require(sequence in 1L..99_999_999L) { "chunk sequence is outside the portable path contract" }
        require(startMonotonicUs >= 0) { "monotonic position cannot be negative" }
        require(frameCount > 0) { "chunk must contain frames" }
        require(byteCount > 0) { "chunk must contain bytes" }
        // The byte count must equal frames × channels × bytes per sample. For example, 480 frames
        // of 2-channel 16-bit audio is 480 × 2 × 2 = 1920 bytes. multiplyExact throws
        // ArithmeticException on overflow instead of wrapping.
        require(
            byteCount == Math.multiplyExact(
                frameCount,
                Math.multiplyExact(format.channelCount.toLong(), (format.bitDepth / 8).toLong()),
            ),
        ) {
            "PCM byte count does not match frames and actual format"
        }
        require(gapBeforeUs >= 0) { "gap cannot be negative" }
        requireSha256("chunk hash", sha256)
        requireSha256("device id hash", deviceIdSha256)
        requireSha256("input provenance hash", inputProvenanceSha256)
        require(schemaVersion == 1) { "unsupported chunk schema" }
    }

    /**
     * Sequence 42 becomes audio/chunks/00000042.pcm.
     */
    val relativePath = "audio/chunks/${sequence.toString().padStart(length = 8, padChar = '0')}.pcm"
    /**
     * Integer division truncates: 480 frames at 48000 Hz gives 480,000,000 / 48000 = 10000 µs.
     */
    val durationUs = Math.multiplyExact(frameCount, 1_000_000L) / format.sampleRateHz
    /**
     * Covers every field plus the derived path under its own domain tag, so the path and metadata
     * are tied to the content hash.
     */
    val metadataSha256 = CanonicalSha256.of(
        "ogin.mobile.chunk_metadata.v1",
        schemaVersion,
        sequence,
        startMonotonicUs,
        CanonicalSha256.instant(wallClockUtc),
        frameCount,
        byteCount,
        gapBeforeUs,
        sha256,
        format.sampleRateHz,
        format.bitDepth,
        format.channelCount,
        deviceIdSha256,
        inputProvenanceSha256,
        relativePath,
    )
}
