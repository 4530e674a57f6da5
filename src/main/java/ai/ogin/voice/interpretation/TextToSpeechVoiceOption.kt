/*
 * Describes one selectable voice; construction fails unless the name and label pass
 * requireSafePreferenceText within their character limits and the language tag validates.
 */
package ai.ogin.voice.interpretation

import ai.ogin.voice.liveinsights.requireLanguageTag
import ai.ogin.voice.liveinsights.requireSafeText as requireSafePreferenceText

data class TextToSpeechVoiceOption(
    val name: String,
    val label: String,
    val languageTag: String,
) {
    init {
        requireSafePreferenceText("voice name", name, MAX_VOICE_NAME_CHARS)
        requireSafePreferenceText("voice label", label, MAX_VOICE_LABEL_CHARS)
        languageTag.requireLanguageTag()
    }

    companion object {
        const val MAX_VOICE_NAME_CHARS = 160
        const val MAX_VOICE_LABEL_CHARS = 200
    }
}
