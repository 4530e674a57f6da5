/*
 * Runs text through the Android 12+ on-device translation service off the caller's thread and
 * reports at most one result per request. translate registers an ActiveCall, validates the
 * request, arms a timeout on one daemon thread and queues startTranslation on another.
 * startTranslation checks capabilities, picks a model pair, creates a platform translator and
 * translates. Every ending goes through ActiveCall.finish, whose atomic flag lets the first result
 * win: success, failure, timeout, cancel or close. The shared activeCalls set lets close fail
 * every outstanding call before it shuts both executors down.
 */
package ai.ogin.voice.liveinsights

import android.app.PendingIntent
import android.content.Context
import android.content.IntentSender
import android.os.Build
import android.os.CancellationSignal
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

// Wraps the platform on-device translation service behind timeout-bounded, cancellable calls.
class SystemTranslationProvider(
    context: Context,
    private val callbackExecutor: Executor = context.mainExecutor,
    private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS,
) : AutoCloseable {
    init {
        // The timeout must lie between 250 and 30000 ms, so a value of 100 throws
        // IllegalArgumentException at construction.
        require(timeoutMillis in MIN_TIMEOUT_MILLIS..MAX_TIMEOUT_MILLIS) {
            "translation timeout is outside the supported range"
        }
    }

    /**
     * The given context is used only when applicationContext returns null.
     */
    private val appContext = context.applicationContext ?: context
    /**
     * The single worker thread runs capability queries, translator creation and the platform
     * callbacks, which are all handed this executor, so one call's steps never run in parallel.
     */
    private val workerExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ogin-system-translation").apply { isDaemon = true }
    }
    /**
     * A separate scheduler lets a timeout fire even while the worker thread is blocked inside a
     * platform call.
     */
    private val timeoutExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "ogin-system-translation-timeout").apply { isDaemon = true }
    }
    private val closed = AtomicBoolean(false)
    /**
     * Holds calls that have not finished yet; finish removes each one, and close fails whatever
     * remains.
     */
    private val activeCalls = ConcurrentHashMap.newKeySet<ActiveCall>()

    fun availability(
        sourceLanguageTag: String,
        targetLanguageTag: String,
    ): SystemTranslationAvailability {
        // If either tag fails normalization, the result is UNSUPPORTED without querying the
        // service.
        val source = SystemTranslationLanguageTags.normalize(sourceLanguageTag)
            ?: return SystemTranslationAvailability.UNSUPPORTED
        val target = SystemTranslationLanguageTags.normalize(targetLanguageTag)
            ?: return SystemTranslationAvailability.UNSUPPORTED
        // Same-language pairs, a closed provider and devices below API 31 are all reported as
        // unsupported before the platform API is touched.
        if (source == target || closed.get() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return SystemTranslationAvailability.UNSUPPORTED
        }
        // Platform exceptions and missing API classes (LinkageError) become UNSUPPORTED instead of
        // propagating to the caller.
        val capabilities = try {
            Api31Translation.capabilities(appContext)
        } catch (_: RuntimeException) {
            return SystemTranslationAvailability.UNSUPPORTED
        } catch (_: LinkageError) {
            return SystemTranslationAvailability.UNSUPPORTED
        }
        return SystemTranslationCapabilityPolicy.availability(source, target, capabilities)
    }

    /**
     * Returns the raw capability list; it is empty below API 31, after close, or when the query
     * throws anything, since runCatching catches every Throwable.
     */
    internal fun capabilitySnapshot(): List<SystemTranslationCapabilityDescriptor> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || closed.get()) return emptyList()
        return runCatching { Api31Translation.capabilities(appContext) }.getOrDefault(emptyList())
    }

    fun settingsActivityPendingIntent(
        sourceLanguageTag: String,
        targetLanguageTag: String,
    ): PendingIntent? {
        // An intent is offered only for MODEL_DOWNLOAD_REQUIRED; READY and UNSUPPORTED pairs
        // return null.
        val isActionable = availability(sourceLanguageTag, targetLanguageTag) ==
            SystemTranslationAvailability.MODEL_DOWNLOAD_REQUIRED
        if (!isActionable || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return try {
            Api31Translation.settingsActivityPendingIntent(appContext)
        } catch (_: RuntimeException) {
            null
        } catch (_: LinkageError) {
            null
        }
    }

    /**
     * Returns null under exactly the same conditions as settingsActivityPendingIntent.
     */
    fun settingsActivityIntentSender(
        sourceLanguageTag: String,
        targetLanguageTag: String,
    ): IntentSender? =
        settingsActivityPendingIntent(sourceLanguageTag, targetLanguageTag)?.intentSender

    fun translate(
        request: SystemTranslationRequest,
        callback: (SystemTranslationResult) -> Unit,
    ): SystemTranslationCall {
        // The call is registered before closed is checked. A racing close therefore either finds
        // it in activeCalls or has already set the flag seen below, so no call is left unfinished.
        val call = ActiveCall(callback)
        activeCalls += call
        if (closed.get()) {
            call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.CLOSED), notifyPlatform = true)
            return call
        }
        val normalized = normalizeRequest(request)
            ?: run {
                // Invalid requests never reach capability queries or create a platform translator.
                call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.INVALID_REQUEST))
                return call
            }

        try {
            // The timeout is armed before the work is queued, so a call whose task never runs
            // still ends. With the default of 8000 ms, a call unfinished after 8 s reports TIMEOUT
            // and cancels the signal.
            call.installTimeout(
                timeoutExecutor.schedule(
                    Runnable {
                        call.finish(
                            SystemTranslationResult.Failure(SystemTranslationFailure.TIMEOUT),
                            notifyPlatform = true,
                        )
                    },
                    timeoutMillis,
                    TimeUnit.MILLISECONDS,
                ),
            )
            workerExecutor.execute { startTranslation(call, normalized) }
        } catch (_: RejectedExecutionException) {
            // Both executors reject work after shutdownNow. A rejection caused by close is
            // reported as CLOSED; if close already finished the call, this finish is a no-op.
            call.finish(
                SystemTranslationResult.Failure(
                    if (closed.get()) SystemTranslationFailure.CLOSED
                    else SystemTranslationFailure.SERVICE_UNAVAILABLE,
                ),
                notifyPlatform = true,
            )
        }
        return call
    }

    override fun close() {
        // Only the first close does any work; later calls return immediately.
        if (!closed.compareAndSet(false, true)) return
        // The loop iterates a snapshot, because finish removes entries from the same set.
        val calls = activeCalls.toList()
        calls.forEach { call ->
            call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.CLOSED), notifyPlatform = true)
        }
        // shutdownNow drops queued startTranslation tasks; their calls were already failed above.
        workerExecutor.shutdownNow()
        timeoutExecutor.shutdownNow()
    }

    private fun startTranslation(
        call: ActiveCall,
        request: NormalizedRequest,
    ) {
        // The call may have timed out, been cancelled or been closed while it was queued, and then
        // no platform work is started.
        if (call.isDone) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.UNSUPPORTED))
            return
        }
        // Capabilities are queried again on the worker thread, so the readiness check and the
        // model pair below both use this one snapshot.
        val capabilities = try {
            Api31Translation.capabilities(appContext)
        } catch (_: RuntimeException) {
            call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.SERVICE_UNAVAILABLE))
            return
        } catch (_: LinkageError) {
            call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.SERVICE_UNAVAILABLE))
            return
        }
        // Only READY proceeds; the other states map to the matching failure without creating a
        // translator.
        when (
            SystemTranslationCapabilityPolicy.availability(
                request.sourceLanguageTag,
                request.targetLanguageTag,
                capabilities,
            )
        ) {
            SystemTranslationAvailability.MODEL_DOWNLOAD_REQUIRED ->
                return call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.MODEL_DOWNLOAD_REQUIRED))
            SystemTranslationAvailability.UNSUPPORTED ->
                return call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.UNSUPPORTED))
            SystemTranslationAvailability.READY -> Unit
        }

        // A null pair means the policy found no usable on-device model despite READY.
        val modelPair = SystemTranslationCapabilityPolicy.onDeviceModelPair(
            request.sourceLanguageTag,
            request.targetLanguageTag,
            capabilities,
        ) ?: return call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.TRANSLATOR_UNAVAILABLE))
        try {
            // Creation is asynchronous, and its lambda runs on the worker executor with null when
            // creation failed.
            Api31Translation.createTranslator(
                appContext,
                modelPair.sourceLanguageTag,
                modelPair.targetLanguageTag,
                workerExecutor,
            ) { translator ->
                if (translator == null) {
                    call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.TRANSLATOR_UNAVAILABLE))
                    return@createTranslator
                }
                // If the call ended while the translator was being created, attachTranslator
                // destroys it and translation is skipped.
                if (!call.attachTranslator(translator)) return@createTranslator
                try {
                    // Passing the call's signal lets a timeout, cancel or close, through finish
                    // with notifyPlatform, stop the platform translation.
                    translator.translate(request.text, call.cancellationSignal, workerExecutor) { outcome ->
                        when (outcome) {
                            PlatformTranslationOutcome.Failure ->
                                call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.TRANSLATION_FAILED))
                            // NotFinal outcomes are ignored; only Failure or Success completes the
                            // call.
                            PlatformTranslationOutcome.NotFinal -> Unit
                            is PlatformTranslationOutcome.Success -> {
                                // Output that is blank, longer than 8192 chars, or contains broken
                                // surrogates or disallowed control characters becomes
                                // INVALID_RESPONSE.
                                if (!outcome.text.isSafeText(MAX_OUTPUT_CHARS)) {
                                    call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.INVALID_RESPONSE))
                                } else {
                                    call.finish(
                                        SystemTranslationResult.Success(
                                            request.sourceLanguageTag,
                                            request.targetLanguageTag,
                                            outcome.text,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                } catch (_: RuntimeException) {
                    call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.TRANSLATION_FAILED), notifyPlatform = true)
                }
            }
        } catch (_: RuntimeException) {
            // A synchronous throw from createTranslator, or missing API classes, ends the call
            // with TRANSLATOR_UNAVAILABLE.
            call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.TRANSLATOR_UNAVAILABLE), notifyPlatform = true)
        } catch (_: LinkageError) {
            call.finish(SystemTranslationResult.Failure(SystemTranslationFailure.TRANSLATOR_UNAVAILABLE), notifyPlatform = true)
        }
    }

    private fun normalizeRequest(request: SystemTranslationRequest): NormalizedRequest? {
        val source = SystemTranslationLanguageTags.normalize(request.sourceLanguageTag) ?: return null
        val target = SystemTranslationLanguageTags.normalize(request.targetLanguageTag) ?: return null
        // Text is limited to 4096 chars, so a 5000-char request returns null here and the caller
        // reports INVALID_REQUEST.
        if (source == target || !request.text.isSafeText(MAX_INPUT_CHARS)) return null
        return NormalizedRequest(source, target, request.text)
    }

    /**
     * Represents one request and the caller's handle to it, and owns its signal, timeout future
     * and translator, all of which are released in finish.
     */
    private inner class ActiveCall(
        private val callback: (SystemTranslationResult) -> Unit,
    ) : SystemTranslationCall {
        val cancellationSignal = CancellationSignal()
        private val completed = AtomicBoolean(false)
        /**
         * The field is volatile because translate writes it on the caller's thread, while finish
         * may read it on the timeout, worker or callback thread.
         */
        @Volatile private var timeoutFuture: ScheduledFuture<*>? = null
        private var translator: PlatformTranslator? = null
        private val resourceLock = Any()

        override val isDone: Boolean get() = completed.get()

        override fun cancel() {
            finish(SystemTranslationResult.Failure(SystemTranslationFailure.CANCELLED), notifyPlatform = true)
        }

        fun installTimeout(future: ScheduledFuture<*>) {
            timeoutFuture = future
            // If finish ran before the future was installed, it saw no future to cancel, so the
            // future is cancelled here instead.
            if (completed.get()) future.cancel(false)
        }

        fun attachTranslator(value: PlatformTranslator): Boolean {
            // The lock orders this against finish's take-and-clear. Either finish finds the
            // translator and destroys it, or this check sees completed and destroys it below, so
            // it is never kept after completion.
            synchronized(resourceLock) {
                if (!completed.get()) {
                    translator = value
                    return true
                }
            }
            value.destroySafely()
            return false
        }

        fun finish(
            result: SystemTranslationResult,
            notifyPlatform: Boolean = false,
        ) {
            // The compare-and-set lets only the first finish proceed; later results from the
            // timeout, cancel, close or the platform are dropped.
            if (!completed.compareAndSet(false, true)) return
            // cancel(false) does not interrupt a timeout task that is already running.
            timeoutFuture?.cancel(false)
            if (notifyPlatform) {
                try {
                    cancellationSignal.cancel()
                } catch (_: RuntimeException) {
                    // Completion and resource release must not depend on a misbehaving platform.
                }
            }
            // The translator is taken and cleared under the lock, then destroyed outside it.
            val translatorToDestroy = synchronized(resourceLock) {
                translator.also { translator = null }
            }
            translatorToDestroy?.destroySafely()
            activeCalls.remove(this)
            try {
                // The callback always runs on callbackExecutor (the main executor by default),
                // never inline on the thread that finished the call.
                callbackExecutor.execute {
                    try {
                        callback(result)
                    } catch (_: RuntimeException) {
                        // Exceptions thrown by the app callback are ignored.
                    }
                }
            } catch (_: RuntimeException) {
                // A shut-down callback executor cannot safely become a provider caller exception.
            }
        }
    }

    private data class NormalizedRequest(
        val sourceLanguageTag: String,
        val targetLanguageTag: String,
        val text: String,
    )

    companion object {
        /**
         * Output may be up to twice the input limit.
         */
        const val MAX_INPUT_CHARS = 4096
        const val MAX_OUTPUT_CHARS = 8192
        const val DEFAULT_TIMEOUT_MILLIS = 8_000L

        private const val MIN_TIMEOUT_MILLIS = 250L
        private const val MAX_TIMEOUT_MILLIS = 30_000L
    }
}
