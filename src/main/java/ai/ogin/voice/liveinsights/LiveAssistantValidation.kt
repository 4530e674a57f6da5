/*
 * Field checks shared by the assistant and interpretation models: each throws
 * IllegalArgumentException on a mismatch and otherwise returns its input.
 */
package ai.ogin.voice.liveinsights

import java.time.LocalDate

/**
 * Two or three letters, then hyphenated 2-8 character alphanumeric subtags, 2 to 35 characters in
 * all, as LiveLanguageSignal accepts: "en", "ja-JP" and "zh-Hans" pass.
 */
private val languageTagPattern = Regex("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8})*")

fun requireSafeText(label: String, value: String, maximumChars: Int): String {
    require(value.isSafeText(maximumChars)) { "$label is blank, oversized or malformed" }
    return value
}

fun requireLanguageTag(value: String): String {
    require(value.length in 2..35 && languageTagPattern.matches(value)) {
        "language tag must be a portable BCP-47 tag"
    }
    return value
}

@JvmName("requireLanguageTagOf")
fun String.requireLanguageTag(): String = requireLanguageTag(this)

fun requireTimeRange(startMonotonicUs: Long, endMonotonicUs: Long) {
    require(startMonotonicUs >= 0) { "segment start cannot be negative" }
    require(endMonotonicUs > startMonotonicUs) { "segment end must follow its start" }
}

fun requireIsoDate(value: String): String {
    require(runCatching { LocalDate.parse(value).toString() == value }.getOrDefault(false)) {
        "date must be an ISO yyyy-MM-dd date"
    }
    return value
}
