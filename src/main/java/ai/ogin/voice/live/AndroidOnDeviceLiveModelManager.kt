/*
 * Drives the platform's on-device model download for Japanese recognition and reports its states
 * through a callback supplied by the caller. All recognizer work runs on the main thread, and
 * prepare and close post themselves there when called from another thread. Each preparation takes
 * a new generation number and releases the previous recognizer. publish drops any callback whose
 * generation is stale or whose manager is closed, so only the newest preparation reports. A
 * terminal state destroys the recognizer that produced it.
 */
package ai.ogin.voice.live

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.ModelDownloadListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class AndroidOnDeviceLiveModelManager(
    context: Context,
) : AutoCloseable {
    private val applicationContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented by every prepareOnMain and by close; each preparation captures its value at
     * start so that publish can tell when it has been superseded.
     */
    private val generation = AtomicLong()
    private val closed = AtomicBoolean(false)
    /**
     * Touched only on the main thread; holds the recognizer of the running preparation, or null
     * once that preparation has ended or been released.
     */
    private var activeRecognizer: SpeechRecognizer? = null

    val canPrepare: Boolean
        get() = !closed.get() &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            runCatching {
                SpeechRecognizer.isOnDeviceRecognitionAvailable(applicationContext)
            }.getOrDefault(false)

    fun prepare(onStateChanged: (OnDeviceLiveModelPreparation) -> Unit) {
        if (closed.get()) {
            onStateChanged(OnDeviceLiveModelPreparation.Unavailable)
            return
        }
        // Already on the main thread, so preparation runs synchronously and its first states are
        // delivered before prepare returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            prepareOnMain(onStateChanged)
            return
        }
        // post returns false when the main looper is exiting, and the work would then never run,
        // so Unavailable is reported here instead.
        if (!mainHandler.post { prepareOnMain(onStateChanged) }) {
            onStateChanged(OnDeviceLiveModelPreparation.Unavailable)
        }
    }

    override fun close() {
        // Only the first close proceeds; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return
        }
        // Makes every pending listener callback stale, so publish drops it.
        generation.incrementAndGet()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseActive()
        } else {
            mainHandler.post(::releaseActive)
        }
    }

    private fun prepareOnMain(onStateChanged: (OnDeviceLiveModelPreparation) -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onStateChanged(OnDeviceLiveModelPreparation.Unavailable)
            return
        }
        if (!canPrepare) {
            onStateChanged(OnDeviceLiveModelPreparation.Unavailable)
            return
        }

        // The new generation is taken before the old recognizer is released, so any callback the
        // old recognizer still delivers is ignored.
        val currentGeneration = generation.incrementAndGet()
        releaseActive()
        onStateChanged(OnDeviceLiveModelPreparation.Starting)
        // If creation throws, Unavailable follows Starting and activeRecognizer stays null.
        val recognizer = try {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(applicationContext)
        } catch (_: RuntimeException) {
            onStateChanged(OnDeviceLiveModelPreparation.Unavailable)
            return
        }
        activeRecognizer = recognizer
        val intent = recognitionIntent()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                recognizer.triggerModelDownload(
                    intent,
                    applicationContext.mainExecutor,
                    object : ModelDownloadListener {
                        // Clamped to 0..100, so a reported 120 becomes 100 and -5 becomes 0.
                        override fun onProgress(completedPercent: Int) {
                            publish(
                                currentGeneration,
                                onStateChanged,
                                recognizer,
                                OnDeviceLiveModelPreparation.Progress(completedPercent.coerceIn(0, 100)),
                                terminal = false,
                            )
                        }

                        override fun onSuccess() {
                            publish(
                                currentGeneration,
                                onStateChanged,
                                recognizer,
                                OnDeviceLiveModelPreparation.Ready,
                                terminal = true,
                            )
                        }

                        override fun onScheduled() {
                            publish(
                                currentGeneration,
                                onStateChanged,
                                recognizer,
                                OnDeviceLiveModelPreparation.Scheduled,
                                terminal = true,
                            )
                        }

                        override fun onError(errorCode: Int) {
                            publish(
                                currentGeneration,
                                onStateChanged,
                                recognizer,
                                OnDeviceLiveModelPreparation.Failed,
                                terminal = true,
                            )
                        }
                    },
                )
                // Listener callbacks on the main executor are queued behind this code, so
                // SystemConfirmation comes first. It is not terminal, so the recognizer stays
                // alive to deliver them.
                publish(
                    currentGeneration,
                    onStateChanged,
                    recognizer,
                    OnDeviceLiveModelPreparation.SystemConfirmation,
                    terminal = false,
                )
            } else {
                // Without a listener no later outcome arrives, so Scheduled is the final state and
                // the recognizer is destroyed at once.
                recognizer.triggerModelDownload(intent)
                publish(
                    currentGeneration,
                    onStateChanged,
                    recognizer,
                    OnDeviceLiveModelPreparation.Scheduled,
                    terminal = true,
                )
            }
        } catch (_: RuntimeException) {
            // A throw from either download call ends the preparation as Failed and destroys the
            // recognizer.
            publish(
                currentGeneration,
                onStateChanged,
                recognizer,
                OnDeviceLiveModelPreparation.Failed,
                terminal = true,
            )
        }
    }

    private fun publish(
        expectedGeneration: Long,
        onStateChanged: (OnDeviceLiveModelPreparation) -> Unit,
        recognizer: SpeechRecognizer,
        state: OnDeviceLiveModelPreparation,
        terminal: Boolean,
    ) {
        // Drop updates from a closed manager or a superseded preparation.
        if (closed.get() || expectedGeneration != generation.get()) {
            return
        }
        onStateChanged(state)
        if (terminal) {
            runCatching(recognizer::destroy)
            // Cleared only while it still refers to this recognizer, so any other recognizer is
            // left in place.
            if (activeRecognizer === recognizer) {
                activeRecognizer = null
            }
        }
    }

    private fun releaseActive() {
        // cancel and destroy are guarded separately, so a throwing cancel still lets destroy run.
        runCatching { activeRecognizer?.cancel() }
        runCatching { activeRecognizer?.destroy() }
        activeRecognizer = null
    }

    /**
     * Free-form Japanese request that prefers offline recognition; it selects which model is
     * downloaded.
     */
    private fun recognitionIntent(): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, LANGUAGE_TAG)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        }

    private companion object {
        const val LANGUAGE_TAG = "ja-JP"
    }
}
