/*
 * Wraps a file whose length was checked as byteCount and hands out a single input stream over it,
 * counting every byte read through that stream. The opened, active and consumed state is guarded
 * by this object's monitor, and the inner stream records counts under the same lock. Callers open
 * the stream once, read it, call closeAfterProcessing, and then ask wasFullyConsumed or
 * consumedByteCount whether exactly the verified length went through.
 */
package ai.ogin.voice.finalresults

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

class VerifiedFinalAudioInput(private val source: File, val byteCount: Long) {
    private var opened = false
    private var active: TrackingInputStream? = null
    private var consumed = 0L

    @Synchronized
    @Throws(FileNotFoundException::class)
    fun openStream(): InputStream {
        // A second call throws IllegalStateException, even after the first stream has been closed.
        check(!opened) { "verified final audio can only be opened once" }
        opened = true
        return TrackingInputStream(FileInputStream(source)).also { active = it }
    }

    @Synchronized
    internal fun closeAfterProcessing() {
        // Clearing active makes repeated calls do nothing more.
        active?.close()
        active = null
    }

    @Synchronized
    internal fun consumedByteCount(): Long = consumed.coerceAtMost(byteCount)

    @Synchronized
    internal fun wasFullyConsumed(): Boolean = opened && consumed == byteCount

    private inner class TrackingInputStream(private val input: InputStream) : InputStream() {
        private var closed = false

        override fun read(): Int {
            check(!closed)
            return input.read().also { value -> if (value >= 0) record(1L) }
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            check(!closed)
            return input.read(buffer, offset, length).also { read -> if (read > 0) record(read.toLong()) }
        }

        /**
         * Skipping is done through read, so skipped bytes are counted and checked too; the result
         * is below count when the stream ends first.
         */
        override fun skip(count: Long): Long {
            check(!closed)
            if (count <= 0L) return 0L
            val buffer = ByteArray(minOf(65_536L, count).toInt())
            var remaining = count
            while (remaining > 0L) {
                val read = read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read < 0) break
                remaining -= read
            }
            return count - remaining
        }

        override fun available(): Int = if (closed) 0 else input.available()

        override fun close() {
            if (closed) return
            closed = true
            input.close()
        }

        // Counts bytes read and fails once more than the verified size has been read.
        private fun record(count: Long) = synchronized(this@VerifiedFinalAudioInput) {
            // Math.addExact throws instead of letting the counter wrap around.
            consumed = Math.addExact(consumed, count)
            check(consumed <= byteCount) { "verified final audio exceeded its bound" }
        }
    }
}
