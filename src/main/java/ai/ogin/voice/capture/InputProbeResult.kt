/*
 * Holds the settings and noise-suppression outcome found when probing one audio input.
 */
package ai.ogin.voice.capture

data class InputProbeResult(
    val descriptor: AudioInputDescriptor,
    val sampleRateHz: Int,
    val channelCount: Int,
    val audioSource: Int,
    val noiseSuppressionApplied: Boolean,
    val noiseSuppressionStatus: String,
)
