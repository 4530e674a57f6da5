/*
 * Progress that OnDeviceTranscriber reports for one request: preparing, a partial text, the final
 * text, or a snake_case reason why no transcript can be made.
 */
package ai.ogin.voice.transcription

internal sealed interface OnDeviceTranscriptUpdate {
    data object Preparing : OnDeviceTranscriptUpdate

    data class Partial(val text: String) : OnDeviceTranscriptUpdate

    data class Complete(val text: String) : OnDeviceTranscriptUpdate

    data class Unavailable(val reasonCode: String) : OnDeviceTranscriptUpdate
}
