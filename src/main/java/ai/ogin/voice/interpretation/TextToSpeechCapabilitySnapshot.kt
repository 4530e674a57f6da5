/*
 * An immutable report of text-to-speech readiness for one language whose constructor rejects
 * inconsistent states, so a READY snapshot always has at least one voice and no reason code, and
 * any selected voice is in its list.
 */
package ai.ogin.voice.interpretation

import ai.ogin.voice.liveinsights.requireLanguageTag
import ai.ogin.voice.liveinsights.requireSafeText as requireSafePreferenceText
import ai.ogin.voice.mobilecore.requireReasonCode

data class TextToSpeechCapabilitySnapshot(
    val status: TextToSpeechCapabilityStatus,
    val targetLanguageTag: String,
    val voices: List<TextToSpeechVoiceOption> = emptyList(),
    val selectedVoiceName: String? = null,
    val reasonCode: String? = null,
) {
    init {
        targetLanguageTag.requireLanguageTag()
        require(voices.size <= MAX_VOICES) { "voice inventory is oversized" }
        // Duplicate names make the distinct count smaller than the list size: three voices, two of
        // which share a name, give 2 against 3 and fail.
        require(voices.map(TextToSpeechVoiceOption::name).distinct().size == voices.size) {
            "voice names must be unique"
        }
        selectedVoiceName?.let { selected ->
            requireSafePreferenceText("selected voice", selected, TextToSpeechVoiceOption.MAX_VOICE_NAME_CHARS)
            // Outside READY, a selected name may be missing from the list, but it is still
            // length-checked.
            require(status != TextToSpeechCapabilityStatus.READY || voices.any { it.name == selected }) {
                "selected voice is not available"
            }
        }
        reasonCode?.requireReasonCode()
        require(status != TextToSpeechCapabilityStatus.READY || voices.isNotEmpty()) {
            "ready TTS capability requires a local voice"
        }
        require(status != TextToSpeechCapabilityStatus.READY || reasonCode == null) {
            "ready TTS capability cannot carry an error"
        }
    }

    companion object {
        const val MAX_VOICES = 64

        fun initializing(targetLanguageTag: String): TextToSpeechCapabilitySnapshot = TextToSpeechCapabilitySnapshot(
            status = TextToSpeechCapabilityStatus.INITIALIZING,
            targetLanguageTag = targetLanguageTag,
            reasonCode = "tts_initializing",
        )
    }
}
