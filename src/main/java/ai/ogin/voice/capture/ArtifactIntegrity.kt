/*
 * Checks a file against an expected byte length and SHA-256 digest. The file is read in 256 KiB
 * chunks.
 */
package ai.ogin.voice.capture

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale

object ArtifactIntegrity {
    fun matches(file: File, expectedSize: Long, expectedSha256: String): Boolean {
        // A missing path, a directory or a wrong length fails here, before any hashing.
        if (!file.isFile || file.length() != expectedSize) return false
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // The digest becomes lowercase hex, so an expected value in uppercase hex never matches.
        val actual = digest.digest().joinToString(separator = "") { "%02x".format(Locale.ROOT, it) }
        // Constant-time comparison of the hex digests
        return MessageDigest.isEqual(
            actual.toByteArray(Charsets.US_ASCII),
            expectedSha256.toByteArray(Charsets.US_ASCII),
        )
    }
}
