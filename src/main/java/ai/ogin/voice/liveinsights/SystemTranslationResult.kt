/*
 * Models a system translation outcome as either translated text with its language tags, or a
 * failure reason.
 */
package ai.ogin.voice.liveinsights

sealed interface SystemTranslationResult {
    data class Success(
        val sourceLanguageTag: String,
        val targetLanguageTag: String,
        val translatedText: String,
    ) : SystemTranslationResult

    data class Failure(
        val reason: SystemTranslationFailure,
    ) : SystemTranslationResult
}
