/*
 * Pairs a display label with a language tag for translation choices.
 */
package ai.ogin.voice

private data class TranslationLanguageChoice(val label: String, val languageTag: String)
