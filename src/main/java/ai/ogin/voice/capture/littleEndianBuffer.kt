/*
 * Fills a fixed-size byte array in sequence with ASCII text and little-endian integers, all
 * advancing one shared offset; writing past the size throws.
 */
package ai.ogin.voice.capture

internal class littleEndianBuffer(size: Int) {
    val bytes = ByteArray(size)
    private var offset = 0

    fun ascii(value: String) {
        value.toByteArray(Charsets.US_ASCII).forEach { bytes[offset++] = it }
    }

    fun u16(value: Int) {
        // Writes the low byte first and keeps only the bottom 16 bits of value.
        repeat(2) { bytes[offset++] = (value ushr (8 * it)).toByte() }
    }

    fun u32(value: Long) {
        repeat(4) { bytes[offset++] = (value ushr (8 * it)).toByte() }
    }

    fun u64(value: Long) {
        repeat(8) { bytes[offset++] = (value ushr (8 * it)).toByte() }
    }
}
