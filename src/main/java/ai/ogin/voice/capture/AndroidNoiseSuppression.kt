/*
 * Reports whether the platform NoiseSuppressor can be used, with a matching user-facing message in
 * Japanese.
 */
package ai.ogin.voice.capture

import android.media.audiofx.NoiseSuppressor

object AndroidNoiseSuppression {
    fun capability(): NoiseSuppressionCapability {
        // If the availability check throws, the feature is treated as unavailable.
        val available = runCatching { NoiseSuppressor.isAvailable() }.getOrDefault(false)
        return if (available) {
            NoiseSuppressionCapability(
                available = true,
                reason = "端末側ノイズ低減を利用できます",
            )
        } else {
            NoiseSuppressionCapability(
                available = false,
                reason = "この端末では端末側ノイズ低減を利用できません",
            )
        }
    }
}
