/*
 * Turns one batch of recorded PCM audio into text by piping it into Android's on-device speech
 * recognizer, and blocks the caller until a result arrives or a timeout passes. recognize posts
 * start to the main thread. start creates a recognizer and a pipe, checks language support, begins
 * listening, and hands the bytes to a single writer thread that fills the pipe. Every outcome,
 * whether listener callback, support failure or write error, goes through finish, which completes
 * the shared future once and tears down that request's recognizer and read end. A generation
 * counter marks the current request, so stale callbacks, timeouts and close act only on what they
 * belong to.
 */
package ai.ogin.voice.live

import ai.ogin.voice.mobilecore.LiveFailureCode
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
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class AndroidOnDevicePcmRecognizer(
    context: Context,
) : LivePcmRecognizer {

    private val applicationContext = context.applicationContext
    /**
     * Creating, starting, cancelling and destroying the recognizer all happen on this main-looper
     * handler, because SpeechRecognizer must be used from the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Pipe writes block until the recognizer reads, so they run here instead of on the main
     * thread; one thread means writes from successive batches never overlap.
     */
    private val writer = Executors.newSingleThreadExecutor()
    /**
     * Raised by every recognize call, by close and by cancel; a posted task or callback whose
     * captured number no longer matches treats itself as superseded.
     */
    private val generation = AtomicLong()
    private val closed = AtomicBoolean(false)

    /**
     * Latest recognizer handed out by start, kept so that release can reach it from cancel or
     * close without the listener's captured references.
     */
    @Volatile
    private var activeRecognizer: SpeechRecognizer? = null

    @Volatile
    private var activeReadSide: ParcelFileDescriptor? = null

    // Write end of the active pipe until it is handed to the writer.
    @Volatile
    private var activeWriteSide: ParcelFileDescriptor? = null

    @Volatile
    private var activeResult: CompletableFuture<LivePcmRecognitionResult>? = null

    @Volatile
    private var activeGeneration = 0L

    /**
     * Guards diagnosticEvents, because trace runs on the main and writer paths while
     * diagnosticSnapshot may be called from any thread.
     */
    private val diagnosticLock = Any()
    private val diagnosticEvents = ArrayDeque<String>()

    /**
     * Returns a copy, so callers can iterate it while new events keep arriving.
     */
    internal fun diagnosticSnapshot(): List<String> = synchronized(diagnosticLock) {
        diagnosticEvents.toList()
    }

    /**
     * Blocks for up to 20 seconds. Called on the main thread, it would stop the posted start from
     * running until the wait timed out, so it belongs on a background thread.
     */
    override fun recognize(batch: LivePcmBatch): LivePcmRecognitionResult {
        if (closed.get()) return LivePcmRecognitionResult.Failed(LiveFailureCode.CANCELLED)
        val recognitionGeneration = generation.incrementAndGet()
        val result = CompletableFuture<LivePcmRecognitionResult>()
        // post returns false when the main looper is quitting, so no work was queued.
        val posted = mainHandler.post { start(recognitionGeneration, batch, result) }
        if (!posted) return LivePcmRecognitionResult.Failed(LiveFailureCode.PROVIDER_UNAVAILABLE)

        return try {
            result.get(RECOGNITION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (_: TimeoutException) {
            // The future is left incomplete. Any later finish sees it as unclaimed, and cancel
            // both retires this generation and tears down its recognizer if still active.
            cancel(recognitionGeneration)
            LivePcmRecognitionResult.Failed(LiveFailureCode.LATENCY_LIMIT)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that the blocking get cleared, so code further up the
            // caller's stack still sees it.
            Thread.currentThread().interrupt()
            cancel(recognitionGeneration)
            LivePcmRecognitionResult.Failed(LiveFailureCode.CANCELLED)
        } catch (_: Exception) {
            cancel(recognitionGeneration)
            LivePcmRecognitionResult.Failed(LiveFailureCode.PROVIDER_UNAVAILABLE)
        }
    }

    override fun close() {
        // Only the first close does anything; repeated calls return at once.
        if (!closed.compareAndSet(false, true)) return
        // Bumping the generation makes any start or support callback still queued for an earlier
        // request see itself as stale and report CANCELLED.
        val recognitionGeneration = generation.incrementAndGet()
        mainHandler.post { release(recognitionGeneration, force = true) }
        // shutdownNow interrupts a write that is running and drops queued ones, so the writer
        // thread cannot stay blocked on a pipe nobody reads.
        writer.shutdownNow()
    }

    /**
     * Runs on the main thread. It must leave result completed on every path, or recognize waits
     * for the full timeout.
     */
    private fun start(
        recognitionGeneration: Long,
        batch: LivePcmBatch,
        result: CompletableFuture<LivePcmRecognitionResult>,
    ) {
        // The language-support check and the pipe-fed audio source extras used below need API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            result.complete(LivePcmRecognitionResult.Failed(LiveFailureCode.PROVIDER_UNAVAILABLE))
            return
        }
        // A newer recognize call or close happened between the post and this run.
        if (closed.get() || recognitionGeneration != generation.get()) {
            result.complete(LivePcmRecognitionResult.Failed(LiveFailureCode.CANCELLED))
            return
        }

        val recognizer = try {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(applicationContext)
        } catch (_: RuntimeException) {
            result.complete(LivePcmRecognitionResult.Failed(LiveFailureCode.PROVIDER_UNAVAILABLE))
            return
        }
        // createPipe returns the read end at index 0 and the write end at index 1; the recognizer
        // already exists, so it is destroyed before returning.
        val pipe = try {
            ParcelFileDescriptor.createPipe()
        } catch (_: Exception) {
            recognizer.destroy()
            result.complete(LivePcmRecognitionResult.Failed(LiveFailureCode.PROVIDER_UNAVAILABLE))
            return
        }
        val readSide = pipe[0]
        val writeSide = pipe[1]
        // Holds the newest non-empty partial hypothesis, used when final results carry no usable
        // text.
        val latestPartialText = AtomicReference<String?>()
        activeRecognizer = recognizer
        activeReadSide = readSide
        activeWriteSide = writeSide
        activeResult = result
        activeGeneration = recognitionGeneration

        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) = trace("ready")
            override fun onBeginningOfSpeech() = trace("speech_start")
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = trace("speech_end")

            // errorResult decides whether the error counts as no speech or as a failure.
            override fun onError(error: Int) {
                trace("error:$error")
                finish(result, readSide, recognizer, errorResult(error))
            }

            override fun onResults(results: Bundle?) {
                // Without a final candidate, fall back to the last partial result.
                val finalText = bestResult(results) ?: latestPartialText.get()
                trace("results:${candidateCount(results)}")
                if (bestResult(results) == null && finalText != null) {
                    trace("final_from_last_partial")
                }
                // A final text that is missing or only whitespace becomes NoSpeech instead of an
                // empty Speech.
                finish(
                    result,
                    readSide,
                    recognizer,
                    finalText?.takeIf { it.isNotBlank() }
                        ?.let(LivePcmRecognitionResult::Speech)
                        ?: LivePcmRecognitionResult.NoSpeech,
                )
            }

            override fun onPartialResults(partialResults: Bundle?) {
                // An empty or blank partial leaves the earlier partial in place.
                bestResult(partialResults)?.let(latestPartialText::set)
                trace("partial:${candidateCount(partialResults)}")
            }
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })

        // Audio is fed from the pipe instead of the microphone.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, LANGUAGE_TAG)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, readSide)
            // Channel count and rate come from the batch while the encoding is fixed at 16-bit, so
            // batch.pcm must already be 16-bit samples in that layout.
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, batch.format.channelCount)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, batch.format.sampleRateHz)
        }
        // Support callbacks run on the main thread, the same thread as the listener and release,
        // so finish and the active fields are not raced from here.
        val mainExecutor = applicationContext.mainExecutor
        recognizer.checkRecognitionSupport(
            intent,
            mainExecutor,
            object : RecognitionSupportCallback {
                override fun onSupportResult(recognitionSupport: RecognitionSupport) {
                    // The request was superseded, closed, or already finished, for example by a
                    // timeout, before support was reported; nothing will write, so the write end
                    // is closed too.
                    if (
                        closed.get() ||
                        recognitionGeneration != generation.get() ||
                        result.isDone
                    ) {
                        runCatching { writeSide.close() }
                        finish(
                            result,
                            readSide,
                            recognizer,
                            LivePcmRecognitionResult.Failed(LiveFailureCode.CANCELLED),
                        )
                        return
                    }
                    // An empty list means the service reports nothing, so listening is attempted anyway.
                    val installed = recognitionSupport.installedOnDeviceLanguages
                    // Example: installed ["en-US"] fails with PROVIDER_UNAVAILABLE; ["ja"],
                    // ["JA-jp"] or an empty list go on to listening.
                    if (
                        installed.isNotEmpty() &&
                        installed.none {
                            it.equals(LANGUAGE_TAG, ignoreCase = true) ||
                                it.startsWith("ja", ignoreCase = true)
                        }
                    ) {
                        runCatching { writeSide.close() }
                        finish(
                            result,
                            readSide,
                            recognizer,
                            LivePcmRecognitionResult.Failed(LiveFailureCode.PROVIDER_UNAVAILABLE),
                        )
                        return
                    }
                    try {
                        recognizer.startListening(intent)
                    } catch (_: RuntimeException) {
                        runCatching { writeSide.close() }
                        finish(
                            result,
                            readSide,
                            recognizer,
                            LivePcmRecognitionResult.Failed(LiveFailureCode.PROVIDER_UNAVAILABLE),
                        )
                        return
                    }
                    // AutoCloseOutputStream closes writeSide when use ends, and that end-of-stream
                    // tells the recognizer the audio is over.
                    activeWriteSide = null
                    writer.execute {
                        try {
                            ParcelFileDescriptor.AutoCloseOutputStream(writeSide).use { output ->
                                output.write(batch.pcm)
                                output.flush()
                            }
                        } catch (_: Exception) {
                            // The failure is posted so that finish runs on the main thread like
                            // every other completion.
                            mainHandler.post {
                                finish(
                                    result,
                                    readSide,
                                    recognizer,
                                    LivePcmRecognitionResult.Failed(LiveFailureCode.UNEXPECTED),
                                )
                            }
                        }
                    }
                }

                // The support check itself failed, so listening never started and the write end is
                // unused.
                override fun onError(error: Int) {
                    runCatching { writeSide.close() }
                    finish(
                        result,
                        readSide,
                        recognizer,
                        LivePcmRecognitionResult.Failed(LiveFailureCode.PROVIDER_UNAVAILABLE),
                    )
                }
            },
        )
    }

    /**
     * The first caller wins. complete succeeds only once, and only that caller closes the read end
     * and destroys the recognizer; later callers just trace a late label.
     */
    private fun finish(
        result: CompletableFuture<LivePcmRecognitionResult>,
        readSide: ParcelFileDescriptor,
        recognizer: SpeechRecognizer,
        value: LivePcmRecognitionResult,
    ) {
        val label = when (value) {
            LivePcmRecognitionResult.NoSpeech -> "no_speech"
            is LivePcmRecognitionResult.Speech -> "speech"
            is LivePcmRecognitionResult.Failed -> "failed:${value.code.name.lowercase()}"
        }
        if (!result.complete(value)) {
            trace("late:$label")
            return
        }
        trace("complete:$label")
        runCatching { readSide.close() }
        // Clears the shared field only if it still points to this request's objects, so a newer
        // request's handles are not dropped.
        if (activeReadSide === readSide) activeReadSide = null
        runCatching { recognizer.destroy() }
        if (activeRecognizer === recognizer) activeRecognizer = null
    }

    /**
     * compareAndSet leaves the counter alone if a newer request already raised it. Example:
     * request 5 times out while current is 5, so the counter becomes 6 and a queued start for 5
     * turns itself away.
     */
    private fun cancel(recognitionGeneration: Long) {
        generation.compareAndSet(recognitionGeneration, recognitionGeneration + 1L)
        // Without force, release tears down the active recognizer and read end only while they
        // still belong to this generation.
        mainHandler.post { release(recognitionGeneration, force = false) }
    }

    /**
     * Without force it does nothing unless the active request belongs to the given generation.
     */
    private fun release(recognitionGeneration: Long, force: Boolean) {
        if (!force && recognitionGeneration != activeGeneration) return
        runCatching { activeResult?.complete(LivePcmRecognitionResult.Failed(LiveFailureCode.CANCELLED)) }
        activeResult = null
        runCatching { activeRecognizer?.cancel() }
        runCatching { activeRecognizer?.destroy() }
        activeRecognizer = null
        runCatching { activeReadSide?.close() }
        activeReadSide = null
        runCatching { activeWriteSide?.close() }
        activeWriteSide = null
    }

    /**
     * RESULTS_RECOGNITION may arrive as a list or an array. The first candidate that is non-empty
     * after trimming wins, so ["  ", " hi "] yields "hi"; anything else yields null.
     */
    private fun bestResult(bundle: Bundle?): String? {
        @Suppress("DEPRECATION")
        val values = bundle?.get(SpeechRecognizer.RESULTS_RECOGNITION)
        val candidates = when (values) {
            is Iterable<*> -> values.asSequence()
            is Array<*> -> values.asSequence()
            else -> emptySequence()
        }
        return candidates
            .mapNotNull { it as? CharSequence }
            .map { it.toString().trim() }
            .firstOrNull { it.isNotEmpty() }
    }

    /**
     * Counts raw entries, blank ones included, for the trace log only.
     */
    private fun candidateCount(bundle: Bundle?): Int {
        @Suppress("DEPRECATION")
        val values = bundle?.get(SpeechRecognizer.RESULTS_RECOGNITION)
        return when (values) {
            is Collection<*> -> values.size
            is Array<*> -> values.size
            else -> 0
        }
    }

    /**
     * No match and speech timeout mean the audio held no recognisable speech, so they are not
     * treated as failures.
     */
    private fun errorResult(error: Int): LivePcmRecognitionResult = when (error) {
        SpeechRecognizer.ERROR_NO_MATCH,
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
        -> LivePcmRecognitionResult.NoSpeech
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
            LivePcmRecognitionResult.Failed(LiveFailureCode.AUTHORIZATION_REQUIRED)
        SpeechRecognizer.ERROR_TOO_MANY_REQUESTS ->
            LivePcmRecognitionResult.Failed(LiveFailureCode.RATE_LIMITED)
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_SERVER,
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED,
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
        -> LivePcmRecognitionResult.Failed(LiveFailureCode.PROVIDER_UNAVAILABLE)
        else -> LivePcmRecognitionResult.Failed(LiveFailureCode.UNEXPECTED)
    }

    /**
     * Keeps at most 32 events by dropping the oldest before adding a new one.
     */
    private fun trace(event: String) {
        synchronized(diagnosticLock) {
            if (diagnosticEvents.size == MAX_DIAGNOSTIC_EVENTS) {
                diagnosticEvents.removeFirst()
            }
            diagnosticEvents.addLast(event)
        }
    }

    private companion object {
        const val LANGUAGE_TAG = "ja-JP"
        const val MAX_DIAGNOSTIC_EVENTS = 32
        const val RECOGNITION_TIMEOUT_SECONDS = 20L
    }
}
