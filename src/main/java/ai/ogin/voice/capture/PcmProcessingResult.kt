/*
 * Holds the mute, clip-guard and gain values reported by PCM processing.
 */
package ai.ogin.voice.capture

data class PcmProcessingResult(
    val intentionallyMuted: Boolean,
    val clipGuardEngaged: Boolean,
    val preventedClipSampleCount: Int,
    val appliedGainFactor: Double,
)
