/*
 * Stand-in for the platform's media framework under Robolectric (not the app's code), as far as
 * the audio-only import calls it. The host parses no media container, so every picked file had no
 * tracks. Here MediaExtractor reads RIFF/WAVE files only, by descriptor (with offset and length) or
 * by path: such a file is one "audio/raw" track with its sample rate, channel count and PCM
 * samples, read 1024 frames a sample with their times; a file it can't read has no tracks, as one
 * without audio has none. MediaMuxer writes its one added "audio/raw" track as a RIFF/WAVE file,
 * which the extractor reads back. It decodes and encodes nothing. Registered in
 * src/test/resources/robolectric.properties.
 */
package ai.ogin.voice.stubs

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The PCM encodings that a WAVE "fmt " chunk can name: format tag and bits per sample. */
private val WAVE_ENCODINGS = mapOf(
    (1 to 8) to AudioFormat.ENCODING_PCM_8BIT,
    (1 to 16) to AudioFormat.ENCODING_PCM_16BIT,
    (1 to 24) to AudioFormat.ENCODING_PCM_24BIT_PACKED,
    (1 to 32) to AudioFormat.ENCODING_PCM_32BIT,
    (3 to 32) to AudioFormat.ENCODING_PCM_FLOAT,
)
private const val FRAMES_PER_SAMPLE = 1024
private const val WAVE_HEADER_BYTES = 44

@Implements(MediaExtractor::class)
class ShadowWaveMediaExtractor {
    private var channel: FileChannel? = null
    private var ownedFile: RandomAccessFile? = null
    private var format: MediaFormat? = null
    private var dataStart = 0L
    private var dataEnd = 0L
    private var frameBytes = 1
    private var sampleRate = 1
    private var selected = false
    private var position = 0L

    @Implementation
    protected fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) {
        // The descriptor stays the caller's: its channel is read, never closed, here.
        open(FileInputStream(fd).channel, offset, length)
    }

    @Implementation
    protected fun setDataSource(path: String) {
        val file = RandomAccessFile(path, "r")
        ownedFile = file
        open(file.channel, 0, file.length())
    }

    private fun open(source: FileChannel, offset: Long, length: Long) {
        channel = source
        val end = offset + minOf(length, source.size() - offset)
        // A file that is not RIFF/WAVE, or whose header can't be read, just leaves this stub with
        // no track, where the platform's setDataSource throws an IOException for content it can't
        // parse.
        if (read(source, offset, 12)?.let { ascii(it, 0) == "RIFF" && ascii(it, 8) == "WAVE" } != true) return
        var chunk = offset + 12
        var fmt: ByteBuffer? = null
        while (chunk + 8 <= end) {
            val header = read(source, chunk, 8) ?: return
            val id = ascii(header, 0)
            val size = header.getInt(4).toLong() and 0xffffffffL
            if (id == "fmt " && size >= 16) fmt = read(source, chunk + 8, 16)
            if (id == "data") {
                val wave = fmt ?: return
                val channels = wave.getShort(2).toInt()
                sampleRate = wave.getInt(4)
                val encoding = WAVE_ENCODINGS[wave.getShort(0).toInt() to wave.getShort(14).toInt()] ?: return
                frameBytes = wave.getShort(12).toInt()
                if (channels < 1 || sampleRate < 1 || frameBytes != channels * wave.getShort(14) / 8) return
                dataStart = chunk + 8
                dataEnd = minOf(dataStart + size, end)
                val frames = (dataEnd - dataStart) / frameBytes
                format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels).apply {
                    setInteger(MediaFormat.KEY_PCM_ENCODING, encoding)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAMES_PER_SAMPLE * frameBytes)
                    setLong(MediaFormat.KEY_DURATION, frames * 1_000_000L / sampleRate)
                }
                position = dataStart
                return
            }
            chunk += 8 + size + (size and 1)
        }
    }

    @Implementation
    protected fun getTrackCount(): Int = if (format == null) 0 else 1

    @Implementation
    protected fun getTrackFormat(index: Int): MediaFormat =
        format?.takeIf { index == 0 }?.let(::MediaFormat) ?: throw IllegalArgumentException("no track $index")

    @Implementation
    protected fun selectTrack(index: Int) {
        require(index == 0 && format != null) { "no track $index" }
        selected = true
    }

    private fun sampleBytes(): Int =
        if (!selected || position >= dataEnd) -1 else minOf(FRAMES_PER_SAMPLE.toLong() * frameBytes, dataEnd - position).toInt()

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val size = sampleBytes()
        if (size < 0) return -1
        buffer.limit(offset + size).position(offset)
        while (buffer.hasRemaining()) {
            if (channel!!.read(buffer, position + buffer.position() - offset) < 0) break
        }
        buffer.position(offset)
        return size
    }

    @Implementation
    protected fun getSampleTime(): Long =
        if (sampleBytes() < 0) -1 else (position - dataStart) / frameBytes * 1_000_000L / sampleRate

    @Implementation
    protected fun getSampleFlags(): Int = if (sampleBytes() < 0) -1 else MediaExtractor.SAMPLE_FLAG_SYNC

    @Implementation
    protected fun advance(): Boolean {
        val size = sampleBytes()
        if (size < 0) return false
        position += size
        return sampleBytes() >= 0
    }

    @Implementation
    protected fun release() {
        ownedFile?.close()
        ownedFile = null
        channel = null
    }

    private fun read(source: FileChannel, at: Long, size: Int): ByteBuffer? {
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        while (buffer.hasRemaining()) if (source.read(buffer, at + buffer.position()) < 0) return null
        return buffer.flip()
    }

    private fun ascii(buffer: ByteBuffer, at: Int) = String(ByteArray(4) { buffer.get(at + it) }, Charsets.US_ASCII)
}

@Implements(MediaMuxer::class)
class ShadowWaveMediaMuxer {
    private lateinit var output: RandomAccessFile
    private var format: MediaFormat? = null
    private var dataBytes = 0L

    /**
     * outputFormat is ignored and the file is always written as RIFF/WAVE, where the platform
     * muxer writes the container that outputFormat names, such as MPEG-4 or WebM.
     */
    @Implementation
    protected fun __constructor__(path: String, outputFormat: Int) {
        output = RandomAccessFile(path, "rw").apply { setLength(0) }
    }

    @Implementation
    protected fun addTrack(trackFormat: MediaFormat): Int {
        // A second addTrack throws here, where the platform muxer accepts several tracks, such as
        // audio together with video.
        check(format == null) { "the stand-in muxer writes one track" }
        require(trackFormat.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_RAW) { "the stand-in muxer writes audio/raw only" }
        format = trackFormat
        return 0
    }

    @Implementation
    protected fun start() {
        checkNotNull(format) { "no track added" }
        output.write(ByteArray(WAVE_HEADER_BYTES))
    }

    /**
     * The presentation time and flags in info are ignored, and bytes are appended in call order,
     * where the platform muxer records each sample's presentationTimeUs in the container.
     */
    @Implementation
    protected fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        require(trackIndex == 0) { "no track $trackIndex" }
        val bytes = ByteArray(info.size)
        buffer.duplicate().apply { limit(info.offset + info.size).position(info.offset) }.get(bytes)
        output.write(bytes)
        dataBytes += bytes.size
    }

    @Implementation
    protected fun stop() {
        val track = checkNotNull(format)
        val encoding = if (track.containsKey(MediaFormat.KEY_PCM_ENCODING)) track.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
        val (tag, bits) = WAVE_ENCODINGS.entries.first { it.value == encoding }.key
        val channels = track.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val sampleRate = track.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val header = ByteBuffer.allocate(WAVE_HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt()).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(tag.toShort()).putShort(channels.toShort()).putInt(sampleRate)
            .putInt(sampleRate * channels * bits / 8).putShort((channels * bits / 8).toShort()).putShort(bits.toShort())
            .put("data".toByteArray()).putInt(dataBytes.toInt())
        output.seek(0)
        output.write(header.array())
        output.fd.sync()
        output.close()
    }

    @Implementation
    protected fun release() {
        output.close()
    }
}
