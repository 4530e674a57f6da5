/*
 * Pairs translated speech text with the key that identifies it. Construction fails unless the text
 * passes the preference-text check with a 4,096 character limit and its SHA-256 equals
 * key.translatedTextSha256.
 */
package ai.ogin.voice.interpretation

import ai.ogin.voice.liveinsights.LiveAssistantText
import ai.ogin.voice.liveinsights.LiveTranslation
import ai.ogin.voice.liveinsights.requireSafeText as requireSafePreferenceText

data class VoiceInterpretationUtterance(
    val key: VoiceUtteranceKey,
    val translatedText: String
) {
    init {
        requireSafePreferenceText(
            "translated speech",
            translatedText,
            MAX_SPEECH_TEXT_CHARS
        )
        // fromTranslation hashes the same translatedText it stores, so utterances built from a
        // LiveTranslation pass this check.
        require(key.translatedTextSha256 == LiveAssistantText.sha256(translatedText)) {
            "translated speech hash does not match"
        }
    }

    companion object {
        const val MAX_SPEECH_TEXT_CHARS = 4_096

        fun fromTranslation(translation: LiveTranslation): VoiceInterpretationUtterance =
            VoiceInterpretationUtterance(
                key = VoiceUtteranceKey.fromTranslation(translation),
                translatedText = translation.translatedText
            )
    }
}
