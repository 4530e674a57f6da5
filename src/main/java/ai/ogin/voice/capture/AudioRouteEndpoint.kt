/*
 * Value snapshot of an audio device, where data-class equality compares all six fields.
 */
package ai.ogin.voice.capture

internal data class AudioRouteEndpoint(
    val id: Int,
    val type: Int,
    val address: String,
    val productName: String,
    val isSource: Boolean,
    val isSink: Boolean,
)
