/*
 * Hashes raw bytes with SHA-256 and returns the digest as 64 lowercase hex characters.
 */
package ai.ogin.voice.mobilecore

import java.security.MessageDigest

object RawSha256 {
    fun of(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
