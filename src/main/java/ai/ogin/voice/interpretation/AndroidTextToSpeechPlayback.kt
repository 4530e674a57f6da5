/*
 * The VoicePlaybackEngine over Android's TextToSpeech. The engine starts initializing when this is
 * built and reports INITIALIZING until its init callback arrives, which also fires the capability
 * listener. Capability lists the engine's installed, offline voices for the target language. Each
 * utterance is spoken under transient audio focus for accessibility speech, with the request's
 * voice, rate and volume, and its progress callback ends in exactly one outcome.
 */
package ai.ogin.voice.interpretation

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.util.Locale

/**
 * Every state change that crosses threads goes through lock (callbacks, focusRequest) or a
 * volatile field (initStatus, closed, listener), because the engine's init and progress callbacks
 * can arrive on a thread other than the caller's.
 */
class AndroidTextToSpeechPlayback(context: Context) : VoicePlaybackEngine {
    private val lock = Any()
    private val audioManager = context.getSystemService(AudioManager::class.java)
    /**
     * Maps each utterance ID to the callback still waiting for its outcome; audio focus is held
     * while this map is non-empty.
     */
    private val callbacks = LinkedHashMap<String, (VoicePlaybackOutcome) -> Unit>()
    // Null until the engine's init callback reports SUCCESS or ERROR.
    @Volatile private var initStatus: Int? = null
    @Volatile private var closed = false
    @Volatile private var listener: (() -> Unit)? = null
    /**
     * Kept so that the same request object that won focus is the one abandoned later.
     */
    private var focusRequest: AudioFocusRequest? = null
    /**
     * The application context is used when present, so the engine does not hold on to a
     * shorter-lived context; an exception thrown by the listener is swallowed so the init callback
     * always finishes.
     */
    private val textToSpeech = TextToSpeech(context.applicationContext ?: context) { status ->
        initStatus = status
        runCatching { listener?.invoke() }
    }

    init {
        // Every terminal callback goes through finish, which removes the ID first, so only the
        // first outcome for an utterance reaches its caller and any later ones return early.
        textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            // Starting is not an outcome, so nothing is removed here.
            override fun onStart(utteranceId: String) = Unit

            override fun onDone(utteranceId: String) = finish(utteranceId, VoicePlaybackOutcome.COMPLETED)

            // The one-argument form is still abstract and must be overridden, and it maps to
            // FAILED like the two-argument form.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onError(utteranceId: String) = finish(utteranceId, VoicePlaybackOutcome.FAILED)

            override fun onError(utteranceId: String, errorCode: Int) = finish(utteranceId, VoicePlaybackOutcome.FAILED)

            // Both interrupted and not-yet-started stops count as CANCELLED.
            override fun onStop(utteranceId: String, interrupted: Boolean) =
                finish(utteranceId, VoicePlaybackOutcome.CANCELLED)
        })
    }

    override fun setCapabilityChangedListener(listener: (() -> Unit)?) {
        this.listener = listener
    }

    /**
     * Checks run in this order: closed, init status, language support, offline voices; for
     * example, before init finishes the result is the initializing snapshot whatever the language.
     */
    override fun capability(targetLanguageTag: String, selectedVoiceName: String?): TextToSpeechCapabilitySnapshot {
        fun unavailable(status: TextToSpeechCapabilityStatus, reasonCode: String) =
            TextToSpeechCapabilitySnapshot(status = status, targetLanguageTag = targetLanguageTag, reasonCode = reasonCode)
        if (closed) return unavailable(TextToSpeechCapabilityStatus.CLOSED, "tts_closed")
        when (initStatus) {
            null -> return TextToSpeechCapabilitySnapshot.initializing(targetLanguageTag)
            TextToSpeech.SUCCESS -> Unit
            else -> return unavailable(TextToSpeechCapabilityStatus.ENGINE_UNAVAILABLE, "tts_engine_initialization_failed")
        }
        val locale = Locale.forLanguageTag(targetLanguageTag)
        // isLanguageAvailable returns negative codes for missing data or an unsupported language,
        // so anything below LANG_AVAILABLE is refused.
        if (textToSpeech.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE) {
            return unavailable(TextToSpeechCapabilityStatus.LANGUAGE_UNSUPPORTED, "tts_language_unsupported")
        }
        // Voices match on language only, so for en-US both en-US and en-GB voices appear; an
        // option that fails to build is skipped, and the name-sorted list is cut to MAX_VOICES.
        val voices = localVoices(locale).mapNotNull { voice ->
            runCatching {
                // The label falls back to the voice name when the locale has no display name.
                TextToSpeechVoiceOption(voice.name, voice.locale.displayName.ifBlank { voice.name }, voice.locale.toLanguageTag())
            }.getOrNull()
        }.take(TextToSpeechCapabilitySnapshot.MAX_VOICES)
        if (voices.isEmpty()) {
            return unavailable(TextToSpeechCapabilityStatus.VOICE_UNAVAILABLE, "tts_voice_unavailable")
        }
        // A saved voice that this language does not offer falls back to the automatic voice, as
        // the settings screen shows it.
        return TextToSpeechCapabilitySnapshot(
            status = TextToSpeechCapabilityStatus.READY,
            targetLanguageTag = targetLanguageTag,
            voices = voices,
            selectedVoiceName = selectedVoiceName?.takeIf { name -> voices.any { it.name == name } },
        )
    }

    /**
     * A false return means no callback will ever be invoked; true means exactly one outcome is
     * reported through the callback.
     */
    override fun speak(request: VoicePlaybackRequest, callback: (VoicePlaybackOutcome) -> Unit): Boolean {
        if (closed || initStatus != TextToSpeech.SUCCESS) return false
        val utteranceId = request.utterance.key.stableId
        val locale = Locale.forLanguageTag(request.targetLanguageTag)
        // A saved voice not installed offline for this language yields null, and the plain locale
        // is used instead.
        val voice = request.selectedVoiceName?.let { name -> localVoices(locale).firstOrNull { it.name == name } }
        synchronized(lock) {
            if (!requestFocus()) {
                // A focus denial is reported through the callback, so the method still returns
                // true.
                callback(VoicePlaybackOutcome.AUDIO_FOCUS_DENIED)
                return true
            }
            textToSpeech.setAudioAttributes(SPEECH_AUDIO_ATTRIBUTES)
            // Voice, rate and audio attributes are engine-wide, so they are set again for every
            // request.
            if (voice != null) textToSpeech.voice = voice else textToSpeech.language = locale
            // Percent becomes a multiplier: 100 gives 1.0, the normal rate, and 150 gives 1.5.
            textToSpeech.setSpeechRate(request.speechRatePercent / 100f)
            val parameters = Bundle().apply {
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, request.volumePercent / 100f)
            }
            // Stored before speak so a fast onDone finds it; finish takes the same lock and waits
            // until this block ends. A repeated stableId replaces the callback stored under it.
            callbacks[utteranceId] = callback
            val result = textToSpeech.speak(request.utterance.translatedText, TextToSpeech.QUEUE_FLUSH, parameters, utteranceId)
            // The callback is dropped and focus released if no other utterance waits, matching the
            // false return.
            if (result != TextToSpeech.SUCCESS) {
                callbacks.remove(utteranceId)
                abandonFocusIfIdle()
                return false
            }
        }
        return true
    }

    /**
     * Waiting callbacks get CANCELLED here, so an onStop that arrives afterwards finds nothing and
     * returns.
     */
    override fun cancel() {
        runCatching { textToSpeech.stop() }
        cancelPending()
    }

    /**
     * The listener is cleared before shutdown so no capability change fires after close.
     */
    override fun close() {
        if (closed) return
        closed = true
        listener = null
        cancel()
        runCatching { textToSpeech.shutdown() }
    }

    // Voices the engine can speak without a network connection and that are installed.
    private fun localVoices(locale: Locale): List<Voice> =
        runCatching { textToSpeech.voices.orEmpty() }.getOrDefault(emptySet())
            .filter { voice ->
                voice.locale.language == locale.language &&
                    !voice.isNetworkConnectionRequired &&
                    TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED !in voice.features.orEmpty()
            }
            .sortedBy { it.name }

    /**
     * The callback runs outside the lock, so caller code never runs while holding it, and its
     * exceptions are swallowed.
     */
    private fun finish(utteranceId: String, outcome: VoicePlaybackOutcome) {
        val callback = synchronized(lock) {
            callbacks.remove(utteranceId).also { abandonFocusIfIdle() }
        } ?: return
        runCatching { callback(outcome) }
    }

    /**
     * The map is copied and cleared under the lock, then each copied callback gets CANCELLED
     * outside it.
     */
    private fun cancelPending() {
        val pending = synchronized(lock) {
            callbacks.values.toList().also {
                callbacks.clear()
                abandonFocusIfIdle()
            }
        }
        pending.forEach { runCatching { it(VoicePlaybackOutcome.CANCELLED) } }
    }

    /**
     * An already held request is reused; a missing audio manager or a thrown exception counts as
     * denied.
     */
    private fun requestFocus(): Boolean {
        val request = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(SPEECH_AUDIO_ATTRIBUTES)
            .build()
        val granted = runCatching { audioManager?.requestAudioFocus(request) }
            .getOrNull() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        // Only a granted request is kept, so a denial leaves nothing to abandon.
        focusRequest = if (granted) request else null
        return granted
    }

    // Called under lock; focus is released once no utterance waits for its outcome.
    private fun abandonFocusIfIdle() {
        if (callbacks.isNotEmpty()) return
        focusRequest?.let { request -> runCatching { audioManager?.abandonAudioFocusRequest(request) } }
        focusRequest = null
    }

    private companion object {
        /**
         * Shared by the engine and the focus request, so the focus claimed matches what is played.
         */
        private val SPEECH_AUDIO_ATTRIBUTES: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }
}
