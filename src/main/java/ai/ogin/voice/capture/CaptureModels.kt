/*
 * Derives how much PCM a snapshot has persisted, in microseconds, and uses that offset to close
 * any open software mute interval.
 */
package ai.ogin.voice.capture

internal fun CaptureSnapshot.persistedPcmEndOffsetUs(): Long {
    val sampleRate = sampleRateHz ?: return 0L
    val channels = channelCount ?: return 0L
    // 16-bit PCM: 2 bytes per sample.
    val frames = totalPcmBytes / (channels.toLong() * 2L)
    // For example, 192,000 bytes of stereo is 48,000 frames, which at 48,000 Hz is 1,000,000 µs; a
    // missing rate or channel count gives 0.
    return frames * 1_000_000L / sampleRate.toLong()
}

internal fun CaptureSnapshot.withClosedSoftwareMuteInterval(): CaptureSnapshot =
    copy(
        softwareMuteIntervals =
            SoftwareMuteTimeline.end(
                softwareMuteIntervals,
                persistedPcmEndOffsetUs(),
            ),
    )
