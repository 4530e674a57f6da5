/*
 * Classifies a two-transmitter channel check by reducing each transmitter's samples to a dominant
 * side and then comparing the two results. Low signal on either side returns SIGNAL_TOO_LOW before
 * any mirroring test. Two distinct dominant sides still need identity-order confirmation before
 * they count as separated.
 */
package ai.ogin.voice.capture

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object TwoTxChannelAnalyzer {
    private const val MIN_SIGNAL_PEAK = 700.0
    // Approximately 12 dB.
    private const val MIN_DOMINANCE_RATIO = 3.9810717055

    fun classify(
        tx1Samples: List<ChannelCheckSample>,
        tx2Samples: List<ChannelCheckSample>,
        identityOrderConfirmed: Boolean = false
    ): ChannelCheckClassification {
        val tx1 = dominantChannel(tx1Samples) ?: return ChannelCheckClassification.SIGNAL_TOO_LOW
        val tx2 = dominantChannel(tx2Samples) ?: return ChannelCheckClassification.SIGNAL_TOO_LOW
        // Each transmitter must dominate a different side, so tx1 LEFT with tx2 LEFT counts as
        // mono.
        if (
            tx1 == DominantChannel.MIRRORED ||
            tx2 == DominantChannel.MIRRORED ||
            tx1 == tx2
        ) {
            return ChannelCheckClassification.MONO_OR_MIRRORED
        }
        return if (identityOrderConfirmed) {
            ChannelCheckClassification.STEREO_SEPARATED
        } else {
            ChannelCheckClassification.IDENTITY_CONFIRMATION_REQUIRED
        }
    }

    private enum class DominantChannel {
        LEFT,
        RIGHT,
        MIRRORED
    }

    private fun dominantChannel(samples: List<ChannelCheckSample>): DominantChannel? {
        if (samples.isEmpty()) {
            return null
        }
        // RMS of the per-sample peaks: peaks 3 and 4 give sqrt((9+16)/2) ≈ 3.54.
        val leftRms = sqrt(samples.map { it.leftPeak.toDouble() * it.leftPeak }.average())
        val rightRms = sqrt(samples.map { it.rightPeak.toDouble() * it.rightPeak }.average())
        val high = max(leftRms, rightRms)
        val low = min(leftRms, rightRms)
        if (high < MIN_SIGNAL_PEAK) {
            return null
        }
        // The 1.0 floor avoids dividing by zero when the quiet side is silent; left 800 and right
        // 0 give ratio 800, so LEFT.
        val ratio = high / low.coerceAtLeast(1.0)
        if (ratio < MIN_DOMINANCE_RATIO) {
            return DominantChannel.MIRRORED
        }
        return if (leftRms > rightRms) DominantChannel.LEFT else DominantChannel.RIGHT
    }
}
