/*
 * A playback engine that does nothing: capability always reports ENGINE_UNAVAILABLE with its
 * reason code, and listener, cancel and close calls have no effect.
 */
package ai.ogin.voice.interpretation

class UnavailableVoicePlaybackEngine(
    private val reasonCode: String = "tts_engine_initialization_failed",
) : VoicePlaybackEngine {
    override fun setCapabilityChangedListener(listener: (() -> Unit)?) = Unit

    override fun capability(targetLanguageTag: String, selectedVoiceName: String?): TextToSpeechCapabilitySnapshot = TextToSpeechCapabilitySnapshot(
        status = TextToSpeechCapabilityStatus.ENGINE_UNAVAILABLE,
        targetLanguageTag = targetLanguageTag,
        reasonCode = reasonCode,
    )

    /**
     * Always returns false and never invokes the callback.
     */
    override fun speak(request: VoicePlaybackRequest, callback: (VoicePlaybackOutcome) -> Unit): Boolean = false

    override fun cancel() = Unit

    override fun close() = Unit
}
