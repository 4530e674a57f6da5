/*
 * Builds a time-ordered UUID string. A 48-bit millisecond timestamp fills the first six bytes,
 * SecureRandom fills the rest, and the version and variant bits are forced before hex formatting.
 */
package ai.ogin.voice.capture

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Locale

object Uuid7 {
    private val random = SecureRandom()

    fun new(nowEpochMs: Long = System.currentTimeMillis()): String {
        // The timestamp must be non-negative and fit in 48 bits, otherwise an
        // IllegalArgumentException is thrown.
        require(nowEpochMs in 0..0xffffffffffffL)
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        bytes[0] = (nowEpochMs ushr 40).toByte()
        bytes[1] = (nowEpochMs ushr 32).toByte()
        bytes[2] = (nowEpochMs ushr 24).toByte()
        bytes[3] = (nowEpochMs ushr 16).toByte()
        bytes[4] = (nowEpochMs ushr 8).toByte()
        bytes[5] = nowEpochMs.toByte()
        // The high nibble of byte 6 becomes 7 (version), and the top two bits of byte 8 become 10
        // (variant).
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x70).toByte()
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
        val buffer = ByteBuffer.wrap(bytes)
        val high = buffer.long
        val low = buffer.long
        return "%08x-%04x-%04x-%04x-%012x".format(
            Locale.ROOT,
            high ushr 32,
            (high ushr 16) and 0xffff,
            high and 0xffff,
            low ushr 48,
            low and 0xffffffffffffL
        )
    }
}
