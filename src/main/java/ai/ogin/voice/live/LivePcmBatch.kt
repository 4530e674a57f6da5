/*
 * Holds one finished PCM batch. Construction rejects a negative start, an end not after the start,
 * or empty bytes.
 */
package ai.ogin.voice.live

import ai.ogin.voice.mobilecore.PcmFormat

/**
 * A complete, bounded PCM batch for one live provider request. Batches keep the monotonic timing of the
 * observed PCM frames.
 */
data class LivePcmBatch(
    val startMonotonicUs: Long,
    val endMonotonicUs: Long,
    val format: PcmFormat,
    val pcm: ByteArray,
) {
    init {
        require(startMonotonicUs >= 0 && endMonotonicUs > startMonotonicUs)
        require(pcm.isNotEmpty())
    }
}
