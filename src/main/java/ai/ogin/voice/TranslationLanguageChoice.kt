/*
 * Pairs a display label with a language tag for translation choices.
 */
package ai.ogin.voice

internal data class TranslationLanguageChoice(val label: String, val languageTag: String)
