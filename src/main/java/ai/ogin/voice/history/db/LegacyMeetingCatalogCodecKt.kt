/*
 * Strict JSON readers and a hex digest helper for the catalog codec. They compare key sets
 * exactly, accept integers only when stored as Int or Long, and map explicit JSON null to Kotlin
 * null.
 */
@file:JvmName("LegacyMeetingCatalogCodecKt")

package ai.ogin.voice.history.db

import org.json.JSONObject
import java.security.MessageDigest

internal fun JSONObject.exactKeys(): Set<String> = keys().asSequence().toSet()

/**
 * A Double such as 1.5 or a string such as "5" throws instead of being converted.
 */
internal fun JSONObject.exactLong(name: String): Long = when (val value = get(name)) {
    is Long -> value
    is Int -> value.toLong()
    else -> throw IllegalArgumentException("$name must be an exact integer")
}

internal fun JSONObject.exactInt(name: String): Int {
    val value = exactLong(name)
    // For example, 2147483648 is rejected.
    require(value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) { "$name is outside int range" }
    return value.toInt()
}

internal fun JSONObject.nullableString(name: String): String? = if (isNull(name)) null else getString(name)

internal fun JSONObject.nullableLong(name: String): Long? = if (isNull(name)) null else exactLong(name)

private val HEX = "0123456789abcdef".toCharArray()

/**
 * Gives 64 lowercase hex characters, high nibble first. The byte 0xAB becomes -85, then ushr 4 and
 * the 0xf mask yield 0xA, and the low nibble is 0xB, giving "ab".
 */
internal fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
    .joinToString("") { byte -> "${HEX[byte.toInt() ushr 4 and 0xf]}${HEX[byte.toInt() and 0xf]}" }
