/*
 * Shared helpers for the provider: destroying a platform translator while ignoring runtime
 * failures, and validating text length and characters on both input and output.
 */
@file:JvmName("SystemTranslationProviderKt")

package ai.ogin.voice.liveinsights

internal fun PlatformTranslator.destroySafely() {
    try {
        destroy()
    } catch (_: RuntimeException) {
        // Failures while destroying the platform translator are ignored.
    }
}

/**
 * Rejects blank or over-length text, unpaired surrogates and control characters other than
 * newline, CR and tab; a valid surrogate pair passes.
 */
internal fun String.isSafeText(maximumChars: Int): Boolean {
    if (isBlank() || length > maximumChars) return false
    var index = 0
    while (index < length) {
        val character = this[index]
        if (Character.isHighSurrogate(character)) {
            // A high surrogate is only valid when directly followed by a low surrogate.
            if (index + 1 < length && Character.isLowSurrogate(this[index + 1])) {
                index += 2
                continue
            }
            return false
        }
        // Valid pairs are skipped two at a time, so a low surrogate reached here is always
        // unpaired.
        if (Character.isLowSurrogate(character)) return false
        if (Character.isISOControl(character) && character != '\n' && character != '\r' && character != '\t') {
            return false
        }
        index++
    }
    return true
}
