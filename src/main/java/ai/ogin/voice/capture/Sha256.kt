/*
 * Computes SHA-256 digests as lowercase hex strings, hashing text through its UTF-8 bytes.
 */
package ai.ogin.voice.capture

import java.security.MessageDigest
import java.util.Locale

internal object Sha256 {
    fun bytes(value: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value)
        // Each byte becomes two hex digits, so the result is always 64 characters.
        return digest.joinToString(separator = "") { String.format(Locale.ROOT, "%02x", it) }
    }

    fun text(value: String): String = bytes(value.toByteArray(Charsets.UTF_8))
}
