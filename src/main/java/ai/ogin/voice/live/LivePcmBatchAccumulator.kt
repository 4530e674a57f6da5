/*
 * Collects PCM chunks in one buffer until their summed durations reach the target. It then returns
 * them as one batch and starts empty again. The buffered audio is dropped when a new chunk has a
 * different format, starts before the previous end, or leaves a gap wider than the limit. It is
 * also dropped when the new chunk would push the buffer past the byte cap. Callers feed
 * observations in time order and get null until a batch is ready.
 */
package ai.ogin.voice.live

import ai.ogin.voice.mobilecore.PcmFormat
import ai.ogin.voice.mobilecore.PcmObservation
import java.io.ByteArrayOutputStream

/**
 * Owns one bounded PCM batch buffer and emits only complete byte snapshots. The accumulator does not
 * reinterpret timestamps; a snapshot carries the monotonic bounds of the exact frames copied into it.
 */
class LivePcmBatchAccumulator(
    private val targetDurationUs: Long = TARGET_DURATION_US,
    private val maxBufferedBytes: Int = MAX_BUFFERED_BYTES,
    private val maxContinuousGapUs: Long = MAX_CONTINUOUS_GAP_US,
) {
    private val output = ByteArrayOutputStream()

    /**
     * Set from the first chunk written after a reset and cleared by reset.
     */
    private var format: PcmFormat? = null
    private var startMonotonicUs = 0L
    private var endMonotonicUs = 0L
    private var bufferedDurationUs = 0L

    init {
        require(targetDurationUs in 1_000_000L..30_000_000L)
        require(maxBufferedBytes in 64 * 1024..16 * 1024 * 1024)
        require(maxContinuousGapUs in 0L..2_000_000L)
    }

    val bufferedBytes: Int
        get() = output.size()

    val bufferedDuration: Long
        get() = bufferedDurationUs

    fun append(
        observation: PcmObservation,
        pcm: ByteArray,
    ): LivePcmBatch? {
        // Only whole chunks are accepted: the observation must start at frame zero and cover all
        // of the chunk's frames.
        require(observation.offsetFrames == 0L)
        require(observation.frameCount == observation.chunk.frameCount)
        require(pcm.size.toLong() == observation.referencedByteCount)
        require(pcm.size <= maxBufferedBytes)

        val incomingFormat = observation.chunk.format
        val previous = format
        if (
            previous != null &&
            (previous != incomingFormat ||
                observation.startMonotonicUs < endMonotonicUs ||
                observation.startMonotonicUs - endMonotonicUs > maxContinuousGapUs)
        ) {
            reset()
        }

        // The buffered bytes are dropped, not the new chunk; the earlier size check guarantees the
        // new chunk alone fits.
        if (output.size() + pcm.size > maxBufferedBytes) {
            reset()
        }
        if (output.size() == 0) {
            format = incomingFormat
            startMonotonicUs = observation.startMonotonicUs
        }

        output.write(pcm)
        endMonotonicUs = observation.endMonotonicUs
        // addExact throws on overflow instead of wrapping. With the 4 s default, four 1 s chunks
        // return null three times and a batch on the fourth.
        bufferedDurationUs = Math.addExact(bufferedDurationUs, observation.durationUs)
        if (bufferedDurationUs < targetDurationUs) {
            return null
        }

        val batch =
            LivePcmBatch(
                startMonotonicUs = startMonotonicUs,
                endMonotonicUs = endMonotonicUs,
                format = requireNotNull(format),
                pcm = output.toByteArray(),
            )
        // Resetting after the copy makes the next append open a new batch with its own start time.
        reset()
        return batch
    }

    fun reset() {
        output.reset()
        format = null
        startMonotonicUs = 0L
        endMonotonicUs = 0L
        bufferedDurationUs = 0L
    }

    companion object {
        const val TARGET_DURATION_US = 4_000_000L
        const val MAX_BUFFERED_BYTES = 4 * 1024 * 1024
        const val MAX_CONTINUOUS_GAP_US = 250_000L
    }
}
