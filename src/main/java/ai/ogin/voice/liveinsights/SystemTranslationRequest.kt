/*
 * Carries the language tags and the text for one system translation call.
 */
package ai.ogin.voice.liveinsights

data class SystemTranslationRequest(
    val sourceLanguageTag: String,
    val targetLanguageTag: String,
    val text: String,
)
