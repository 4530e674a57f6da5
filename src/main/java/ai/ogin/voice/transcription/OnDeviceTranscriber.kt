/*
 * Transcribes a finished capture with Android's on-device speech recognizer by streaming the PCM
 * samples of its WAV file through a pipe. A request cancels any earlier one, checks the snapshot,
 * file hash and WAV header on the worker thread, then posts to the main looper to create the
 * recognizer, query language support and start listening. Once listening starts, it hands the
 * pipe's write side back to the worker to copy the samples. The caller hears progress through
 * onUpdate as Preparing, Partial, Complete or Unavailable. Each async step carries the generation
 * value it started with, so a cancelled or superseded request stays silent.
 */
package ai.ogin.voice.transcription

import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.DurableCaptureFiles
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds at most one recognizer and one pipe read side at a time. The single worker thread both
 * verifies files and pumps PCM, so work for a new request queues behind any copy still running.
 */
internal class OnDeviceTranscriber(
    private val context: Context,
    private val worker: ExecutorService = Executors.newSingleThreadExecutor(),
) {
    /**
     * Worker results are posted here, so the recognizer, read side and generation are changed from
     * main-looper callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept in a field so cancelCurrent can tear down whatever request is active.
     */
    private var recognizer: SpeechRecognizer? = null
    private var audioReadSide: ParcelFileDescriptor? = null
    // Write side of the current pipe until it is handed to the worker for copying; finish and
    // cancelCurrent close it, so a request that never starts copying leaves no open descriptor.
    private var pendingWriteSide: ParcelFileDescriptor? = null

    // Bumped on every new request and cancellation so stale callbacks can be ignored.
    private var generation = 0L

    /**
     * Reports false below API level 33, which startRecognizer requires.
     */
    fun isAvailable(): Boolean {
        return (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        )
    }

    fun transcribe(
        snapshot: CaptureSnapshot,
        original: File,
        onUpdate: (OnDeviceTranscriptUpdate) -> Unit,
    ) {
        // cancelCurrent also bumps generation, so each call advances it by two. The captured value
        // identifies this request alone.
        cancelCurrent()
        generation += 1
        val currentGeneration = generation
        // This Unavailable is sent synchronously on the caller's thread before any worker work is
        // queued.
        if (!isAvailable()) {
            onUpdate(OnDeviceTranscriptUpdate.Unavailable("on_device_recognizer_unavailable"))
            return
        }
        onUpdate(OnDeviceTranscriptUpdate.Preparing)
        // Hashing the whole recording can be slow, so it runs off the main thread.
        worker.execute {
            val source = runCatching {
                // Any failing require or requireNotNull, and any I/O or header error from inspect,
                // lands in getOrElse as source_audio_verification_failed.
                require(snapshot.phase.name == "COMPLETE")
                val expectedAudioHash = requireNotNull(snapshot.originalAudioSha256)
                require(
                    original.isFile && DurableCaptureFiles.sha256(original) == expectedAudioHash,
                )
                WavePcmSource.inspect(
                    original,
                    requireNotNull(snapshot.sampleRateHz),
                    requireNotNull(snapshot.channelCount),
                )
            }.getOrElse {
                mainHandler.post {
                    if (currentGeneration == generation) {
                        onUpdate(
                            OnDeviceTranscriptUpdate.Unavailable("source_audio_verification_failed"),
                        )
                    }
                }
                return@execute
            }
            mainHandler.post {
                if (currentGeneration == generation) {
                    startRecognizer(currentGeneration, snapshot, original, source, onUpdate)
                }
            }
        }
    }

    /**
     * shutdownNow interrupts a running copy, and the executor accepts no later tasks, so the
     * instance cannot be reused.
     */
    fun destroy() {
        cancelCurrent()
        worker.shutdownNow()
    }

    /**
     * Bumping generation first makes every pending post and finish call from the old request a
     * no-op. Closing the read side makes a writer blocked on the pipe fail, and that failure is
     * then ignored. Each step sits in runCatching so one failure does not skip the rest.
     */
    private fun cancelCurrent() {
        generation += 1
        runCatching { recognizer?.cancel() }
        runCatching { recognizer?.destroy() }
        recognizer = null
        runCatching { pendingWriteSide?.close() }
        pendingWriteSide = null
        runCatching { audioReadSide?.close() }
        audioReadSide = null
    }

    @androidx.annotation.RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun startRecognizer(
        currentGeneration: Long,
        snapshot: CaptureSnapshot,
        original: File,
        source: WavePcmSource,
        onUpdate: (OnDeviceTranscriptUpdate) -> Unit,
    ) {
        // Repeats the API-level and generation checks so the method holds on its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || currentGeneration != generation) return
        // The recognizer's onError and onResults, the support onError and a writer failure can all
        // end a request; this flag lets only the first of them report.
        var completed = AtomicBoolean(false)
        var activeRecognizer: SpeechRecognizer? = null
        // The flag flips even when the generation is stale, so later callbacks stay quiet. The
        // field is cleared only if it still points at this recognizer, so a newer request's
        // recognizer is kept.
        fun finish(update: OnDeviceTranscriptUpdate) {
            if (!completed.compareAndSet(false, true)) return
            if (currentGeneration != generation) return
            onUpdate(update)
            runCatching { audioReadSide?.close() }
            audioReadSide = null
            runCatching { activeRecognizer?.destroy() }
            if (recognizer === activeRecognizer) recognizer = null
            runCatching { pendingWriteSide?.close() }
            pendingWriteSide = null
        }
        // Creation failure is reported directly rather than through finish, because no listener
        // exists yet.
        val speechRecognizer = try {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        } catch (_: RuntimeException) {
            onUpdate(OnDeviceTranscriptUpdate.Unavailable("on_device_recognizer_create_failed"))
            return
        }
        activeRecognizer = speechRecognizer
        recognizer = speechRecognizer
        // pipe[0] is handed to the recognizer as its audio source; pipe[1] is filled by the
        // worker.
        val pipe = try {
            ParcelFileDescriptor.createPipe()
        } catch (_: Exception) {
            speechRecognizer.destroy()
            recognizer = null
            onUpdate(OnDeviceTranscriptUpdate.Unavailable("audio_pipe_create_failed"))
            return
        }
        audioReadSide = pipe[0]
        val writeSide = pipe[1]
        pendingWriteSide = writeSide
        // Only results, partials and errors matter; the other callbacks are ignored.
        speechRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit

            override fun onError(error: Int) {
                finish(OnDeviceTranscriptUpdate.Unavailable("on_device_recognition_failed"))
            }

            override fun onResults(results: Bundle?) {
                val text = bestResult(results)
                if (text.isNullOrBlank()) {
                    finish(OnDeviceTranscriptUpdate.Unavailable("on_device_recognition_empty"))
                } else {
                    finish(OnDeviceTranscriptUpdate.Complete(text))
                }
            }

            // Partials are not terminal and do not set completed. They are dropped after a
            // terminal update or a cancellation.
            override fun onPartialResults(partialResults: Bundle?) {
                val text = bestResult(partialResults)?.takeIf { it.isNotBlank() } ?: return
                if (!completed.get() && currentGeneration == generation) {
                    onUpdate(OnDeviceTranscriptUpdate.Partial(text))
                }
            }
        })
        // The audio extras describe the raw stream, with channel count and rate that inspect
        // matched to the snapshot. For example, a 16 kHz mono capture streams 32,000 bytes per
        // second of 16-bit samples.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ja-JP")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, audioReadSide)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, source.channelCount)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, source.sampleRateHz)
        }
        // Support is checked before startListening so a missing Japanese model is reported without
        // streaming any audio. The callback runs on the main executor.
        speechRecognizer.checkRecognitionSupport(
            intent,
            context.mainExecutor,
            object : RecognitionSupportCallback {
                override fun onSupportResult(recognitionSupport: RecognitionSupport) {
                    if (currentGeneration != generation || completed.get()) return
                    val languages = recognitionSupport.installedOnDeviceLanguages
                    // An empty list is treated as unknown and recognition goes ahead; only a
                    // non-empty list with no ja entry is rejected. For example, [en-US] fails,
                    // while [] or [ja] continue.
                    if (
                        languages.isNotEmpty() &&
                        languages.none { it.equals("ja-JP", true) || it.startsWith("ja", true) }
                    ) {
                        finish(
                            OnDeviceTranscriptUpdate.Unavailable(
                                "japanese_on_device_model_unavailable",
                            ),
                        )
                        return
                    }
                    try {
                        speechRecognizer.startListening(intent)
                    } catch (_: RuntimeException) {
                        finish(
                            OnDeviceTranscriptUpdate.Unavailable(
                                "on_device_recognition_start_failed",
                            ),
                        )
                        return
                    }
                    // The copy starts after startListening, so the recognizer is already reading
                    // while the worker blocks on a full pipe. AutoCloseOutputStream closes the
                    // write side when use ends, which signals end of stream.
                    pendingWriteSide = null
                    worker.execute {
                        val writerFailed = try {
                            ParcelFileDescriptor.AutoCloseOutputStream(writeSide).use { output ->
                                WavePcmSource.copyPcm(
                                    file = original,
                                    source = source,
                                    output = output,
                                )
                            }
                            false
                        } catch (_: Exception) {
                            true
                        }
                        // A successful copy posts nothing; the terminal update comes from
                        // onResults or onError.
                        if (writerFailed) {
                            mainHandler.post {
                                finish(
                                    OnDeviceTranscriptUpdate.Unavailable("audio_pipe_write_failed"),
                                )
                            }
                        }
                    }
                }

                // A failed support query means the piped audio format cannot be used.
                override fun onError(error: Int) {
                    finish(OnDeviceTranscriptUpdate.Unavailable("audio_source_not_supported"))
                }
            },
        )
    }

    /**
     * Takes the first candidate in RESULTS_RECOGNITION, or null when the bundle or list is missing
     * or empty.
     */
    private fun bestResult(bundle: Bundle?): String? {
        return bundle
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
    }

    /**
     * Byte position and length of the PCM samples inside the WAV file, along with their format.
     */
    private data class WavePcmSource(
        val dataOffset: Long,
        val dataLength: Long,
        val sampleRateHz: Int,
        val channelCount: Int,
    ) {
        companion object {
            /**
             * Walks the RIFF chunk list until it reaches data, so the fmt chunk must come before
             * data. In a canonical file, fmt sits at byte 12 with size 16, data follows at 36 and
             * its payload starts at 44.
             */
            fun inspect(
                file: File,
                expectedSampleRate: Int,
                expectedChannels: Int,
            ): WavePcmSource {
                RandomAccessFile(file, "r").use { input ->
                    require(input.length() >= 44L)
                    val riff = input.readAscii(4)
                    require(riff == "RIFF" || riff == "RF64")
                    // The RIFF size field is skipped; every bound below uses the real file length
                    // instead.
                    input.skipBytes(4)
                    require(input.readAscii(4) == "WAVE")
                    var sampleRate: Int? = null
                    var channels: Int? = null
                    var bits: Int? = null
                    // A chunk header needs 8 bytes: a 4-character id and a 32-bit size.
                    while (input.filePointer + 8 <= input.length()) {
                        val id = input.readAscii(4)
                        val size = input.readUInt32Le()
                        val payload = input.filePointer
                        when (id) {
                            "fmt " -> {
                                require(size >= 16L)
                                // Format tag 1 is uncompressed PCM; other encodings are rejected.
                                require(input.readUInt16Le() == 1)
                                channels = input.readUInt16Le()
                                sampleRate = input.readUInt32Le().toInt()
                                // Skips the 4-byte byte rate and the 2-byte block align to reach
                                // bits per sample.
                                input.skipBytes(6)
                                bits = input.readUInt16Le()
                            }
                            "data" -> {
                                val remaining = input.length() - payload
                                // An all-ones size means the data runs to the end of the file.
                                val length = if (size == 0xffff_ffffL) remaining else size
                                // The data must be non-empty and must fit in the file.
                                require(length in 1L..remaining)
                                require(
                                    sampleRate == expectedSampleRate &&
                                        channels == expectedChannels,
                                )
                                require(bits == 16)
                                // The expected values match the parsed ones here, since the
                                // require above already compared them.
                                return WavePcmSource(payload, length, expectedSampleRate, expectedChannels)
                            }
                        }
                        // Chunks are padded to an even length, so a size of 17 advances 18 bytes.
                        // A fmt chunk longer than 16 bytes has its extra bytes skipped by this
                        // seek.
                        val paddedSize = size + (size and 1L)
                        require(paddedSize <= input.length() - payload)
                        input.seek(payload + paddedSize)
                    }
                }
                // Reached when the chunk walk runs out of bytes before finding a data chunk.
                error("wave data chunk is missing")
            }

            /**
             * Reopens the file as a stream. The skip loop is needed because skip may move fewer
             * bytes than asked; a zero skip means the file got shorter.
             */
            fun copyPcm(file: File, source: WavePcmSource, output: OutputStream) {
                FileInputStream(file).use { input ->
                    var skipped = 0L
                    while (skipped < source.dataOffset) {
                        val amount = input.skip(source.dataOffset - skipped)
                        require(amount > 0L)
                        skipped += amount
                    }
                    BufferedInputStream(input).use { data ->
                        val buffer = ByteArray(65536)
                        var remaining = source.dataLength
                        while (remaining > 0L) {
                            val read = data.read(
                                buffer,
                                0,
                                minOf(buffer.size.toLong(), remaining).toInt(),
                            )
                            // A read of -1 here means the file was truncated after inspect, which
                            // fails the copy.
                            require(read > 0)
                            output.write(buffer, 0, read)
                            remaining -= read
                        }
                        output.flush()
                    }
                }
            }

            private fun RandomAccessFile.readAscii(count: Int): String {
                return ByteArray(count).also(::readFully).toString(Charsets.US_ASCII)
            }

            /**
             * Little-endian: bytes 0x01 0x00 give 1.
             */
            private fun RandomAccessFile.readUInt16Le(): Int {
                val low = readUnsignedByte()
                val high = readUnsignedByte()
                return low or (high shl 8)
            }

            /**
             * Built as a Long so values above Int.MAX_VALUE, such as the all-ones data size, stay
             * positive. For example, bytes 0x44 0xAC 0x00 0x00 give 44100.
             */
            private fun RandomAccessFile.readUInt32Le(): Long {
                val b0 = readUnsignedByte().toLong()
                val b1 = readUnsignedByte().toLong()
                val b2 = readUnsignedByte().toLong()
                val b3 = readUnsignedByte().toLong()
                return b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)
            }
        }
    }
}
