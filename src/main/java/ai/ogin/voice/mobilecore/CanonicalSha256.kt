/*
 * Produces canonical strings and SHA-256 hex digests so that equal field values always hash the
 * same way.
 */
package ai.ogin.voice.mobilecore

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant

/**
 * instant truncates below the microsecond: 1 s plus 500_999 ns becomes 1000500.
 */
object CanonicalSha256 {
    /** Epoch microseconds as a decimal string. */
    fun instant(value: Instant): String =
        Math.addExact(Math.multiplyExact(value.epochSecond, 1_000_000L), value.nano.toLong() / 1_000L).toString()

    /**
     * Hashes the fields as UTF-8 length-prefixed values with explicit null markers, so field
     * boundaries are unambiguous, and returns the digest as lowercase hex.
     */
    fun of(vararg fields: Any?): String {
        val digest = MessageDigest.getInstance("SHA-256")
        fields.forEach { field ->
            if (field == null) {
                // A null is encoded as N and a newline, so it never matches the string null, which
                // is encoded as V4:null.
                digest.update('N'.code.toByte())
                digest.update('\n'.code.toByte())
            } else {
                // Each value is V, its UTF-8 byte length in decimal, a colon, the bytes and a
                // newline; ab becomes V2:ab, so ("a","b") and ("ab") differ.
                val bytes = field.toString().toByteArray(StandardCharsets.UTF_8)
                digest.update('V'.code.toByte())
                digest.update(bytes.size.toString().toByteArray(StandardCharsets.US_ASCII))
                digest.update(':'.code.toByte())
                digest.update(bytes)
                digest.update('\n'.code.toByte())
            }
        }
        // %02x renders each byte unsigned, so the result is always 64 lowercase hex characters.
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }
}
