/*
 * Generates random version-7 UUID strings: a 48-bit millisecond timestamp fills the first six
 * bytes, secure random bytes fill the rest, and the version and variant bits are forced before the
 * value is formatted as lowercase hex.
 */
package ai.ogin.voice.identity

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Locale

internal object IdentityUuid7 {
    private val random = SecureRandom()

    fun new(nowEpochMs: Long = System.currentTimeMillis()): String {
        // The timestamp must fit in 48 bits.
        require(nowEpochMs in 0 until (1L shl 48))
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // Writes the timestamp big-endian, so for nowEpochMs 0x0123456789AB the first six bytes
        // become 01 23 45 67 89 AB.
        bytes[0] = (nowEpochMs ushr 40).toByte()
        bytes[1] = (nowEpochMs ushr 32).toByte()
        bytes[2] = (nowEpochMs ushr 24).toByte()
        bytes[3] = (nowEpochMs ushr 16).toByte()
        bytes[4] = (nowEpochMs ushr 8).toByte()
        bytes[5] = nowEpochMs.toByte()
        // Keeps the low nibble and sets the high nibble to 7, the version digit.
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x70).toByte()
        // Top bits 10 make the fourth group start with 8, 9, a or b.
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()

        val buffer = ByteBuffer.wrap(bytes)
        val high = buffer.long
        val low = buffer.long
        return String.format(
            Locale.ROOT,
            "%08x-%04x-%04x-%04x-%012x",
            high ushr 32,
            (high ushr 16) and 0xFFFF,
            high and 0xFFFF,
            low ushr 48,
            low and 0xFFFFFFFFFFFFL,
        )
    }
}
