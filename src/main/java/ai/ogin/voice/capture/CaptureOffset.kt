/*
 * Converts a count of PCM bytes, split into persisted and still-buffered parts, into microseconds
 * of capture time, and rejects input that is negative, not frame aligned or overflowing.
 */
package ai.ogin.voice.capture

internal object CaptureOffset {
    fun fromPcmBytes(
        persistedBytes: Long,
        bufferedBytes: Int,
        bytesPerFrame: Int,
        sampleRateHz: Int,
    ): Long {
        require(persistedBytes >= 0 && bufferedBytes >= 0)
        require(bytesPerFrame > 0 && sampleRateHz > 0)
        val totalBytes = Math.addExact(persistedBytes, bufferedBytes.toLong())
        require(totalBytes % bytesPerFrame == 0L) { "PCM boundary must be frame aligned" }
        val frames = totalBytes / bytesPerFrame
        // Whole seconds and leftover frames are scaled apart so the remainder product stays small;
        // e.g. 72000 frames at 48000 Hz gives 1_000_000 + 500_000.
        return Math.addExact(
            Math.multiplyExact(frames / sampleRateHz, 1_000_000L),
            (frames % sampleRateHz * 1_000_000L) / sampleRateHz,
        )
    }
}
