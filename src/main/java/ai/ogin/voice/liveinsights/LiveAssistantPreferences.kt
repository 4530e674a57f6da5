/*
 * The user's live translation choices: the target language, how translations are shown, and
 * whether translation is paused. LiveAssistantJson stores them at schema version 1.
 */
package ai.ogin.voice.liveinsights

data class LiveAssistantPreferences(
    val targetLanguageTag: String = "ja",
    val viewMode: LiveTranslationViewMode = LiveTranslationViewMode.SOURCE_AND_TRANSLATION,
    val translationPaused: Boolean = false,
) {
    init {
        requireLanguageTag(targetLanguageTag)
    }
}
