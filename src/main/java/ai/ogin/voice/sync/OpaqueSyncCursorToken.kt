/*
 * Wraps a sync cursor string so that it stays opaque: fromWire accepts only a string of at most
 * 512 printable ASCII characters that matches feedCursorPattern and survives a base64url decode
 * and re-encode unchanged. toString hides the value, and equality and hashing use the stored
 * string.
 */
package ai.ogin.voice.sync

import java.util.Base64

public class OpaqueSyncCursorToken private constructor(private val encoded: String) {
    internal fun wireValue(): String = encoded

    override fun toString(): String = "<redacted>"

    override fun equals(other: Any?): Boolean =
        other is OpaqueSyncCursorToken && encoded == other.encoded

    override fun hashCode(): Int = encoded.hashCode()

    public companion object {
        internal fun fromWire(encoded: String): OpaqueSyncCursorToken {
            require(encoded.length <= 512) { "sync cursor is oversized" }
            require(encoded.all { it.code in 0x21..0x7e }) { "sync cursor must be ASCII" }
            require(feedCursorPattern.matches(encoded)) {
                "sync cursor must be unpadded base64url"
            }
            // Re-encoding must reproduce the input exactly, so each cursor has one spelling.
            val decoded = Base64.getUrlDecoder().decode(encoded)
            val canonical = Base64.getUrlEncoder().withoutPadding().encodeToString(decoded)
            // For example, "AB" decodes to a single zero byte, which re-encodes as "AA", so "AB"
            // is rejected and only "AA" is accepted for that byte.
            require(canonical == encoded) {
                "sync cursor must be canonical unpadded base64url"
            }

            return OpaqueSyncCursorToken(encoded)
        }
    }
}
