/*
 * Two display choices: source text with its translation, or translation alone.
 */
package ai.ogin.voice.liveinsights

enum class LiveTranslationViewMode {
    SOURCE_AND_TRANSLATION,

    TRANSLATION_ONLY,
}
