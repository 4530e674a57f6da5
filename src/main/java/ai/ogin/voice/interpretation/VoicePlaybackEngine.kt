/*
 * Defines a speech engine that reports capability for a language and voice, speaks a request while
 * reporting through a callback, can cancel, and notifies capability changes.
 */
package ai.ogin.voice.interpretation

import java.io.Closeable

interface VoicePlaybackEngine : Closeable {
    fun capability(
        targetLanguageTag: String,
        selectedVoiceName: String?
    ): TextToSpeechCapabilitySnapshot
    fun speak(request: VoicePlaybackRequest, callback: (VoicePlaybackOutcome) -> Unit): Boolean
    fun cancel()
    fun setCapabilityChangedListener(listener: (() -> Unit)?)
}
