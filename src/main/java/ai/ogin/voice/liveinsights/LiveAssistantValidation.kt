/*
 * Field checks shared by the assistant and interpretation models: each throws
 * IllegalArgumentException on a mismatch and otherwise returns its input.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.mobilecore.LiveLanguageSignal
import ai.ogin.voice.mobilecore.LiveLanguageStatus
import java.time.LocalDate

fun requireSafeText(label: String, value: String, maximumChars: Int): String {
    require(value.isSafeText(maximumChars)) { "$label is blank, oversized or malformed" }
    return value
}

/**
 * Accepts the tags that LiveLanguageSignal accepts as detected: "en", "ja-JP" and "zh-Hans" pass.
 */
fun requireLanguageTag(value: String): String {
    LiveLanguageSignal(LiveLanguageStatus.DETECTED, value)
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
