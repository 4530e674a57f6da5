/*
 * requireBoundedText throws IllegalArgumentException unless the value is already trimmed NFC text,
 * within a code-point range, free of C0 controls and DEL, and made only of paired surrogates.
 */
@file:JvmName("DictionaryStoreKt")

package ai.ogin.voice.dictionary

import java.text.Normalizer

internal fun normalize(value: String) =
    Normalizer.normalize(value.trim(), Normalizer.Form.NFC)

internal fun requireBoundedText(value: String, name: String, minimum: Int, maximum: Int) {
    require(value == normalize(value)) { "$name must be trimmed NFC text" }
    // Code points count a surrogate pair once, so an emoji with length 2 counts as 1.
    val codePoints = value.codePointCount(0, value.length)
    require(codePoints in minimum..maximum) { "$name length is invalid" }
    require(value.none { it.code < 0x20 || it.code == 0x7f }) {
        "$name contains a control character"
    }
    var index = 0
    while (index < value.length) {
        val unit = value[index]
        when {
            unit.isHighSurrogate() -> {
                // A high surrogate must be followed by a low one, and both are skipped together.
                require(index + 1 < value.length && value[index + 1].isLowSurrogate()) {
                    "$name contains an unpaired surrogate"
                }
                index += 2
            }
            unit.isLowSurrogate() -> throw IllegalArgumentException("$name contains an unpaired surrogate")
            else -> index += 1
        }
    }
}
