/*
 * Pairs the left and right peak values from one channel check.
 */
package ai.ogin.voice.capture

data class ChannelCheckSample(
    val leftPeak: Int,
    val rightPeak: Int,
)
