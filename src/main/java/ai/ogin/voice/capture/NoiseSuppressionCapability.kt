/*
 * Reports whether noise suppression can be used, with a reason string.
 */
package ai.ogin.voice.capture

data class NoiseSuppressionCapability(
    val available: Boolean,
    val reason: String,
)
