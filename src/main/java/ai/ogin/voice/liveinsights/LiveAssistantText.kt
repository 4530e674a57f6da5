/*
 * Hashes text as UTF-8 with SHA-256 and returns 64 lowercase hex digits; a byte of -1 becomes ff.
 */
package ai.ogin.voice.liveinsights

import java.security.MessageDigest
import java.util.Locale

object LiveAssistantText {
    fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { byte ->
            String.format(Locale.ROOT, "%02x", byte)
        }
    }
}
