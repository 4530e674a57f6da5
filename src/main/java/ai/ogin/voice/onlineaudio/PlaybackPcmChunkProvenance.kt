/*
 * Immutable metadata for one captured 16-bit PCM playback chunk, checked in full when it is
 * constructed. The file name is derived from the sequence number, and the frame count is derived
 * from the byte count and the channel count.
 */
package ai.ogin.voice.onlineaudio

import ai.ogin.voice.mobilecore.requireSessionId
import ai.ogin.voice.mobilecore.requireSha256

data class PlaybackPcmChunkProvenance(
    val sessionId: String,
    val sequence: Long,
    val fileName: String,
    val byteCount: Long,
    val frameCount: Long,
    val startOffsetUs: Long,
    val wallClockEpochMs: Long,
    val sha256: String,
    val sampleRateHz: Int,
    val channelCount: Int,
    val encoding: String = PCM_16_ENCODING,
    val source: String = ANDROID_PLAYBACK_CAPTURE_SOURCE,
    val consentEpochMs: Long,
    val videoPersisted: Boolean = false,
) {
    init {
        requireSessionId(sessionId)
        require(sequence >= 0)
        require(fileName == fileNameFor(sequence))
        require(sampleRateHz in 8_000..192_000)
        require(channelCount in 1..2)
        // A frame is 2 bytes per channel. For example, stereo 4,096 bytes give 1,024 frames.
        require(byteCount > 0 && byteCount % (channelCount.toLong() * 2L) == 0L)
        require(frameCount == byteCount / (channelCount.toLong() * 2L))
        require(startOffsetUs >= 0)
        require(wallClockEpochMs > 0)
        requireSha256("playback chunk sha256", sha256)
        require(encoding == PCM_16_ENCODING)
        require(source == ANDROID_PLAYBACK_CAPTURE_SOURCE)
        require(consentEpochMs > 0)
        require(!videoPersisted) { "playback PCM lane cannot persist video" }
    }

    /**
     * For example, 48,000 frames at 48,000 Hz add 1,000,000 µs. The exact operations throw on
     * overflow, and the division truncates.
     */
    val endOffsetUs: Long
        get() = Math.addExact(
            startOffsetUs,
            Math.multiplyExact(frameCount, 1_000_000L) / sampleRateHz.toLong(),
        )

    companion object {
        const val PCM_16_ENCODING = "pcm_s16le"
        const val ANDROID_PLAYBACK_CAPTURE_SOURCE = "android_audio_playback_capture"

        fun fileNameFor(sequence: Long): String {
            require(sequence >= 0)
            // Ten-digit zero padding keeps names sorted in sequence order. For example, 42 gives
            // playback-0000000042.pcm.
            return "playback-${sequence.toString().padStart(10, '0')}.pcm"
        }

        fun provenanceFileNameFor(sequence: Long): String = fileNameFor(sequence) + ".provenance.json"
    }
}
