/*
 * What a platform translator reports for one request: an intermediate response, a failure, or
 * the final translated text.
 */
package ai.ogin.voice.liveinsights

internal sealed interface PlatformTranslationOutcome {
    data object NotFinal : PlatformTranslationOutcome

    data object Failure : PlatformTranslationOutcome

    data class Success(val text: String) : PlatformTranslationOutcome
}
