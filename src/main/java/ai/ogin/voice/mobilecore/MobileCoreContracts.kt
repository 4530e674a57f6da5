/*
 * Shared wire-contract checks: each require helper throws IllegalArgumentException on a mismatch
 * and otherwise returns its input, so it can wrap a value inline.
 */
package ai.ogin.voice.mobilecore

import java.util.Locale

const val MOBILE_CORE_SCHEMA_VERSION = 1

const val MAX_PORTABLE_CHUNK_SEQUENCE = 99_999_999L

/**
 * Allows 1 to 128 characters, starting with a letter or digit.
 */
internal val portableIdPattern = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,127}")
private val sha256Pattern = Regex("[0-9a-f]{64}")
private val sessionIdPattern = Regex("session-[0-9a-f]{32}")
private val reasonCodePattern = Regex("[a-z][a-z0-9_]{0,63}")
private val meetingIdPattern =
    Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")

fun requirePortableId(label: String, value: String): String {
    require(portableIdPattern.matches(value)) {
        "$label must be a portable opaque identifier"
    }
    return value
}

fun requireSha256(label: String, value: String): String {
    require(sha256Pattern.matches(value)) { "$label must be a lowercase SHA-256 digest" }
    return value
}

fun requireSessionId(value: String): String {
    require(sessionIdPattern.matches(value)) { "session id must be session- and 32 lowercase hex digits" }
    return value
}

/**
 * Reason codes are lowercase snake_case wire names of 1 to 64 characters.
 */
fun requireReasonCode(value: String): String {
    require(reasonCodePattern.matches(value)) { "reason code must be a lowercase snake_case code" }
    return value
}

@JvmName("requireReasonCodeOf")
fun String.requireReasonCode(): String = requireReasonCode(this)

fun requireMeetingId(value: String): String {
    require(meetingIdPattern.matches(value)) { "meeting id must be a lowercase UUIDv7" }
    return value
}

/**
 * Locale.ROOT keeps enum wire names the same on every device locale.
 */
val Enum<*>.wireValue: String
    get() = name.lowercase(Locale.ROOT)
