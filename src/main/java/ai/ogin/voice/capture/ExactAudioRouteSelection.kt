/*
 * Outcome of choosing one audio route endpoint: one match, none, or several.
 */
package ai.ogin.voice.capture

internal sealed interface ExactAudioRouteSelection {
    data class Selected(val endpoint: AudioRouteEndpoint) : ExactAudioRouteSelection
    data object Missing : ExactAudioRouteSelection
    data object Ambiguous : ExactAudioRouteSelection
}
