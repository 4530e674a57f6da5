/*
 * Builds UUID version 7 strings: the millisecond time fills the first six bytes big-endian, the
 * rest comes from one shared SecureRandom with the version and variant bits forced, and the result
 * prints as lowercase hyphenated hex.
 */
package ai.ogin.voice.actions

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Locale

internal object ActionUuid7 {
    private val random = SecureRandom()

    fun new(nowEpochMs: Long): String {
        // The time must fit in 48 bits, otherwise this throws.
        require(nowEpochMs in 0..0xffff_ffff_ffffL)
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        bytes[0] = (nowEpochMs ushr 40).toByte()
        bytes[1] = (nowEpochMs ushr 32).toByte()
        bytes[2] = (nowEpochMs ushr 24).toByte()
        bytes[3] = (nowEpochMs ushr 16).toByte()
        bytes[4] = (nowEpochMs ushr 8).toByte()
        bytes[5] = nowEpochMs.toByte()
        // Version 7 nibble and RFC 4122 variant bits
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x70).toByte()
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
        val buffer = ByteBuffer.wrap(bytes)
        val most = buffer.long
        val least = buffer.long
        // Locale.ROOT keeps the formatting independent of the device locale.
        return String.format(
            Locale.ROOT,
            "%08x-%04x-%04x-%04x-%012x",
            most ushr 32,
            (most ushr 16) and 0xffff,
            most and 0xffff,
            least ushr 48,
            least and 0xffff_ffff_ffffL,
        )
    }
}
