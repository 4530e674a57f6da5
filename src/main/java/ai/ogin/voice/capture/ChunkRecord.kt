/*
 * Describes one PCM chunk file and its capture settings. The init block rejects any record whose
 * values disagree with each other, so every instance has already passed these checks.
 */
package ai.ogin.voice.capture

import java.util.Locale

data class ChunkRecord(
    val sequence: Long,
    val fileName: String,
    val byteCount: Long,
    val frameCount: Long,
    val startOffsetUs: Long,
    val wallClockEpochMs: Long,
    val sha256: String,
    val sampleRateHz: Int,
    val channelCount: Int,
    val deviceFingerprint: String,
    val softwareMuteIntervals: List<SoftwareMuteInterval> = emptyList(),
    val clipGuardActivationCount: Long = 0L,
    val recoveredMetadata: Boolean = false,
) {
    init {
        // The file name must be the sequence zero-padded to eight digits: sequence 7 needs
        // "00000007.pcm". Locale.ROOT keeps the digits ASCII.
        require(sequence > 0L && fileName == "%08d.pcm".format(Locale.ROOT, sequence))
        require(byteCount > 0L && frameCount > 0L && startOffsetUs >= 0L)
        // Two bytes per sample per channel: 800 stereo frames must be 3200 bytes. multiplyExact
        // throws ArithmeticException on overflow instead of wrapping.
        require(byteCount == Math.multiplyExact(frameCount, channelCount.toLong() * 2L)) {
            "chunk frame count does not match PCM byte count"
        }
        // Both hashes must be exactly 64 lowercase hex characters.
        require(sha256.matches(Regex("[0-9a-f]{64}")))
        require(sampleRateHz in 8000..192000 && channelCount in 1..2)
        require(deviceFingerprint.matches(Regex("[0-9a-f]{64}")))
        require(clipGuardActivationCount >= 0L)
        SoftwareMuteTimeline.validate(softwareMuteIntervals)
        // Beyond the timeline checks, every interval must have an end offset.
        require(softwareMuteIntervals.all { it.endOffsetUs != null })
    }

    /**
     * The empty companion lets fromJson be declared as an extension on ChunkRecord.
     */
    companion object
}
