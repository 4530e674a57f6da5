/*
 * Detects whether 16-bit PCM holds any non-zero sample, and flags a silence lasting 15 seconds or
 * more.
 */
package ai.ogin.voice.onlineaudio

/**
 * Classifies playback PCM as all-zero or not, and decides when a lasting
 * zero signal should be reported.
 */
object PlaybackPcmSignalPolicy {
    const val NO_ELIGIBLE_AUDIO_NOTICE_MS = 15_000L

    fun hasNonSilentPcm16(bytes: ByteArray, length: Int): Boolean {
        require(length in 0..bytes.size)
        require(length % 2 == 0)
        var index = 0
        while (index < length) {
            // Either non-zero byte marks a sample non-silent, so byte order is irrelevant.
            if (bytes[index] != 0.toByte() || bytes[index + 1] != 0.toByte()) {
                return true
            }
            index += 2
        }
        return false
    }

    fun shouldReportNoEligibleAudio(noSignalElapsedMs: Long): Boolean {
        require(noSignalElapsedMs >= 0L)
        return noSignalElapsedMs >= NO_ELIGIBLE_AUDIO_NOTICE_MS
    }
}
