/*
 * Turns a raw language tag into canonical form, or null if unusable: normalize screens the text,
 * parses it with Locale.Builder, rejects tags with unwanted parts and rechecks the rebuilt tag.
 */
package ai.ogin.voice.liveinsights

import java.util.IllformedLocaleException
import java.util.Locale

/**
 * Parses BCP 47 language tags into canonical strings. Validation is closed over
 * the safe `subtag(-subtag)*` grammar and rejects variants and extensions.
 */
internal object SystemTranslationLanguageTags {
    private const val MAX_TAG_CHARS = 63
    private val SAFE_TAG = Regex("[A-Za-z0-9]+(?:-[A-Za-z0-9]+)*")

    fun normalize(rawTag: String): String? {
        val tag = rawTag.trim()
        // Only letters and digits in hyphen-separated runs pass, so underscores and leading,
        // trailing or doubled hyphens fail before parsing.
        if (tag.isEmpty() || tag.length > MAX_TAG_CHARS || !SAFE_TAG.matches(tag)) {
            return null
        }
        val locale = try {
            Locale.Builder().setLanguageTag(tag).build()
        } catch (_: IllformedLocaleException) {
            return null
        }
        if (locale.language.isBlank() ||
            locale.language.equals("und", ignoreCase = true) ||
            locale.variant.isNotEmpty() ||
            locale.extensionKeys.isNotEmpty()
        ) {
            return null
        }
        // Rebuilding fixes case, so " en-us " becomes en-US; the result is checked again against
        // the same limits.
        val normalized = locale.toLanguageTag()
        return normalized.takeIf {
            it.length <= MAX_TAG_CHARS &&
                it != "und" &&
                SAFE_TAG.matches(it)
        }
    }
}
