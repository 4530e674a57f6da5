/*
 * Keeps live-assistant state for a transcription session on one background worker thread, fed
 * through a small bounded queue. Callers post transcript snapshots with tryOffer, and a
 * translation callback posts results. When the queue is full, the oldest pending transcript gives
 * way to newer work. The worker loads the saved snapshot, runs insight extraction on the stable
 * segments, may start one system translation, saves the result and then notifies the listener.
 * Stop and close clear the pending data work, record the stop and cancel any translation in
 * flight, so that late commands for a stopped session are ignored.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.mobilecore.LiveLanguageStatus
import ai.ogin.voice.mobilecore.LiveSegmentStability
import ai.ogin.voice.mobilecore.LiveTranscriptionSessionSnapshot
import android.content.Context
import java.io.Closeable
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * Bounded one-worker state owner.  Transcript snapshots are coalesced under an
 * exact bounded capacity; stop and close are non-droppable control commands.
 */
class LiveAssistantCoordinator private constructor(
    private val stateRepository: LiveAssistantStateRepository,
    private val preferencesSupplier: () -> LiveAssistantPreferences,
    private val translationProvider: SystemTranslationProvider?,
    private val insightProvider: LiveInsightProvider = LiveInsightProvider { LocalExtractiveInsightProvider().extract(it) },
    ingressCapacity: Int = 4,
    private val onStateChanged: (LiveAssistantSnapshot) -> Unit = {}
) : Closeable {
    // Builds the Android setup: repository and preferences come from the context, and a
    // SystemTranslationProvider is created, so translation can run.
    constructor(
        context: Context,
        insightProvider: LiveInsightProvider = LiveInsightProvider { LocalExtractiveInsightProvider().extract(it) },
        ingressCapacity: Int = 4,
        onStateChanged: (LiveAssistantSnapshot) -> Unit = {}
    ) : this(
        AndroidLiveAssistantStateRepository(context),
        context.liveAssistantPreferencesSupplier(),
        SystemTranslationProvider(context),
        insightProvider,
        ingressCapacity,
        onStateChanged
    )

    // Builds the coordinator without a translation provider, so scheduleTranslation always marks
    // translation unavailable.
    constructor(
        stateRepository: LiveAssistantStateRepository,
        preferencesSupplier: () -> LiveAssistantPreferences,
        insightProvider: LiveInsightProvider,
        ingressCapacity: Int = 4,
        onStateChanged: (LiveAssistantSnapshot) -> Unit = {}
    ) : this(stateRepository, preferencesSupplier, null, insightProvider, ingressCapacity, onStateChanged)

    init {
        // The ingress capacity must be from 1 to 32, otherwise construction throws
        // IllegalArgumentException before the worker starts.
        require(ingressCapacity in 1..32)
    }

    // Work items for the worker. Transcript and TranslationResult can be dropped or evicted, while
    // Stop and Close are only removed by close clearing the queue.
    private sealed interface Command {
        data class Transcript(val snapshot: LiveTranscriptionSessionSnapshot) : Command
        data class TranslationResult(
            val sessionId: String,
            val sourceLiveVersion: Long,
            val source: LiveAssistantSourceSegment,
            val targetLanguageTag: String,
            val result: SystemTranslationResult
        ) : Command
        data class Stop(val sessionId: String) : Command
        data object Close : Command
    }

    // Every compound check-then-modify step on this queue holds its monitor, so coalescing,
    // purging and eviction stay atomic with respect to each other.
    private val ingress = ArrayBlockingQueue<Command>(ingressCapacity)
    private val executor = Executors.newSingleThreadExecutor()
    // Holds only the most recently stopped session id, and a later stopSession replaces it.
    // Producers and the worker both read it to reject that session's work.
    private val stoppedSessionId = AtomicReference<String>()
    @Volatile private var closed = false
    // The single translation in flight. Starting a new one cancels the previous one, so at most
    // one request stays live.
    @Volatile private var activeTranslationCall: SystemTranslationCall? = null

    init {
        // The worker starts as soon as the object is built. The ingress queue is already
        // initialised because it is declared above this block.
        executor.execute { runLoop() }
    }

    // Returns false for a closed coordinator, a stopped session, an id that does not match
    // SESSION_ID, a non-positive version, or more than 4,096 recent segments.
    fun tryOffer(snapshot: LiveTranscriptionSessionSnapshot): Boolean {
        if (closed || stoppedSessionId.get() == snapshot.sessionId) return false
        if (!SESSION_ID.matches(snapshot.sessionId) || snapshot.version <= 0L ||
            snapshot.transcript.recentSegments.size > MAX_SOURCE_WINDOW
        ) return false
        val command = Command.Transcript(snapshot)
        // Coalescing when the queue is full. If the head is a Transcript for the same session with
        // version 5, an incoming version 7 evicts it, while an incoming version 5 or 3 is
        // rejected. A head for a different session is evicted regardless of version. A head that
        // is not a transcript, such as Stop, is never displaced.
        return synchronized(ingress) {
            if (ingress.offer(command)) return@synchronized true
            val oldest = ingress.peek()
            if (oldest !is Command.Transcript) return@synchronized false
            if (oldest.snapshot.sessionId == snapshot.sessionId &&
                oldest.snapshot.version >= snapshot.version
            ) false else {
                ingress.poll()
                ingress.offer(command)
            }
        }
    }

    // The stop id is recorded before the queue is purged, so a concurrent tryOffer for that
    // session is already refused. Every pending Transcript and TranslationResult is discarded, for
    // any session. The return value is whether Stop fit into the queue.
    fun stopSession(sessionId: String): Boolean {
        if (closed || !SESSION_ID.matches(sessionId)) return false
        stoppedSessionId.set(sessionId)
        return synchronized(ingress) {
            ingress.removeIf { it is Command.Transcript || it is Command.TranslationResult }
            ingress.offer(Command.Stop(sessionId))
        }
    }

    // Setting closed first makes tryOffer, stopSession and offerOptional refuse new work. The
    // queue is then reduced to a single Close, so the worker's take returns.
    override fun close() {
        if (closed) return
        closed = true
        synchronized(ingress) {
            ingress.clear()
            ingress.offer(Command.Close)
        }
        activeTranslationCall?.cancel()
        activeTranslationCall = null
        translationProvider?.close()
        // shutdownNow interrupts the worker if it is blocked in take or busy. The loop treats
        // InterruptedException as an exit.
        executor.shutdownNow()
    }

    private fun runLoop() {
        // The loop keeps draining while commands remain, even after close. It ends on Close, on an
        // interrupt, or when the coordinator is closed and the queue is empty.
        while (!closed || !ingress.isEmpty()) {
            val command = try {
                ingress.take()
            } catch (_: InterruptedException) {
                break
            }
            when (command) {
                is Command.Transcript -> process(command.snapshot)
                is Command.TranslationResult -> processTranslationResult(command)
                is Command.Stop -> stop(command.sessionId)
                Command.Close -> break
            }
        }
        executor.shutdown()
    }

    // Turns one transcript snapshot into saved insight state and possibly a translation request.
    // Any exception inside is caught and turned into markDegraded for that session.
    private fun process(source: LiveTranscriptionSessionSnapshot) {
        if (closed || stoppedSessionId.get() == source.sessionId) return
        runCatching {
            // A failing preferences supplier falls back to the default preferences instead of
            // aborting the update.
            val preferences = runCatching { preferencesSupplier() }.getOrDefault(LiveAssistantPreferences())
            val loaded = stateRepository.load(source.sessionId) ?: LiveAssistantReducer.initial(
                source.sessionId,
                preferences = preferences,
                translationProviderConfigured = false,
                insightProviderKind = LiveInsightProviderKind.LOCAL_EXTRACTIVE
            )
            var state = LiveAssistantReducer.updatePreferences(loaded, preferences)
            // A stopped lane, or a snapshot older than the stored version, leaves the state
            // untouched and unsaved.
            if (state.translationStatus == LiveTranslationStatus.STOPPED ||
                state.insightStatus == LiveInsightStatus.STOPPED || source.version < state.sourceLiveVersion
            ) return
            if (state.insightProviderKind != LiveInsightProviderKind.LOCAL_EXTRACTIVE) {
                state = LiveAssistantReducer.setInsightProviderKind(state, LiveInsightProviderKind.LOCAL_EXTRACTIVE)
            }
            // A newer version opens a new source version. Re-sending the same version is ignored
            // once insights are already LIVE, which avoids repeated extraction.
            if (source.version > state.sourceLiveVersion) {
                state = LiveAssistantReducer.beginSourceVersion(state, source.version)
            } else if (state.insightStatus == LiveInsightStatus.LIVE) {
                return
            }

            // Keeps only STABLE segments, at most the last 128, each stamped with session, version
            // and a SHA-256 of its text.
            val stableSources = source.transcript.recentSegments
                .asSequence()
                .filter { it.stability == LiveSegmentStability.STABLE }
                .takeLastBounded(MAX_STABLE_SOURCES)
                .map { segment ->
                    LiveAssistantSourceSegment(
                        sessionId = source.sessionId,
                        liveVersion = source.version,
                        segmentId = segment.segmentId,
                        revision = segment.revision,
                        startMonotonicUs = segment.startMonotonicUs,
                        endMonotonicUs = segment.endMonotonicUs,
                        text = segment.text,
                        textSha256 = LiveAssistantText.sha256(segment.text),
                        stability = LiveSourceStability.STABLE
                    )
                }
            // With no stable text, the preference and version changes are still saved and
            // published, but extraction and translation are skipped.
            if (stableSources.isEmpty()) {
                stateRepository.save(state)
                onStateChangedSafely(state)
                return
            }

            // Saving before extraction means the new source version is persisted even if the
            // provider throws. markDegraded then loads this saved state.
            stateRepository.save(state)
            val insights = insightProvider.extract(stableSources)
            state = LiveAssistantReducer.applyInsightBatch(
                state,
                LiveInsightProviderBatch(
                    sessionId = state.sessionId,
                    sourceLiveVersion = state.sourceLiveVersion,
                    baseInsightLaneVersion = state.insightLaneVersion,
                    providerRunId = LOCAL_PROVIDER_RUN_ID,
                    status = LiveInsightStatus.LIVE,
                    insights = insights
                ),
                stableSources
            )
            // A stop or close can arrive while extraction runs. Rechecking here keeps the insight
            // result unsaved and starts no translation for a stopped session.
            if (closed || stoppedSessionId.get() == source.sessionId) return
            state = scheduleTranslation(source, stableSources, state)
            stateRepository.save(state)
            onStateChangedSafely(state)
        }.onFailure {
            markDegraded(source.sessionId)
        }
    }

    private fun stop(sessionId: String) {
        activeTranslationCall?.cancel()
        activeTranslationCall = null
        runCatching {
            val current = stateRepository.load(sessionId) ?: return
            val stopped = LiveAssistantReducer.stop(current)
            stateRepository.save(stopped)
            onStateChangedSafely(stopped)
        }
    }

    // Chooses the translation status for this snapshot and, when allowed, starts translating the
    // newest stable segment. The returned snapshot is what the caller saves.
    private fun scheduleTranslation(
        source: LiveTranscriptionSessionSnapshot,
        stableSources: List<LiveAssistantSourceSegment>,
        current: LiveAssistantSnapshot
    ): LiveAssistantSnapshot {
        // Translation needs a detected source language that differs from the target,
        // case-insensitively, and a provider. Otherwise it is marked unavailable.
        val sourceLanguage = source.transcript.language.takeIf {
            it.status == LiveLanguageStatus.DETECTED
        }?.languageTag ?: return disableTranslation(current)
        val target = current.preferences.targetLanguageTag
        if (sourceLanguage.equals(target, ignoreCase = true)) return disableTranslation(current)

        val provider = translationProvider ?: return disableTranslation(current)
        when (provider.availability(sourceLanguage, target)) {
            SystemTranslationAvailability.MODEL_DOWNLOAD_REQUIRED ->
                return LiveAssistantReducer.markTranslationModelRequired(current)
            SystemTranslationAvailability.UNSUPPORTED -> return disableTranslation(current)
            SystemTranslationAvailability.READY -> Unit
        }

        val withProvider = LiveAssistantReducer.setTranslationProviderConfigured(current, true)
        // When the user has paused translation, the provider is recorded as configured but no
        // request is sent.
        if (withProvider.preferences.translationPaused) return withProvider
        // process returns before this point when there are no stable sources, so last() never sees
        // an empty list.
        val latest = stableSources.last()
        activeTranslationCall?.cancel()
        // The callback may run on another thread. It only enqueues a result tagged with session,
        // version and target, so the stored state is still changed only by the worker.
        activeTranslationCall = provider.translate(
            SystemTranslationRequest(sourceLanguage, target, latest.text)
        ) { result ->
            offerOptional(
                Command.TranslationResult(
                    sessionId = withProvider.sessionId,
                    sourceLiveVersion = withProvider.sourceLiveVersion,
                    source = latest,
                    targetLanguageTag = target,
                    result = result
                )
            )
        }
        return withProvider
    }

    // Applies a finished translation, but only if it still matches the stored state.
    private fun processTranslationResult(command: Command.TranslationResult) {
        if (closed || stoppedSessionId.get() == command.sessionId) return
        runCatching {
            val current = stateRepository.load(command.sessionId) ?: return
            // Stale results are dropped. Examples are a later source version, a stopped or paused
            // lane, a removed provider, or a target language that has changed since the request.
            if (current.sourceLiveVersion != command.sourceLiveVersion ||
                !current.translationProviderConfigured || current.translationStatus == LiveTranslationStatus.STOPPED ||
                current.preferences.translationPaused ||
                !current.preferences.targetLanguageTag.equals(command.targetLanguageTag, ignoreCase = true)
            ) return

            val next = when (val result = command.result) {
                is SystemTranslationResult.Success -> {
                    val evidence = LiveEvidenceReference.fromStableSource(command.source)
                    val translation = LiveTranslation(
                        translationId = translationId(
                            command.source,
                            command.targetLanguageTag,
                            result.translatedText
                        ),
                        sessionId = current.sessionId,
                        sourceLiveVersion = current.sourceLiveVersion,
                        source = evidence,
                        targetLanguageTag = command.targetLanguageTag,
                        translatedText = result.translatedText
                    )
                    // Appends the new translation to the existing ones, keeps the first occurrence
                    // of each id and retains at most the last 128.
                    val batch = LiveTranslationProviderBatch(
                        sessionId = current.sessionId,
                        sourceLiveVersion = current.sourceLiveVersion,
                        baseTranslationLaneVersion = current.translationLaneVersion,
                        connectionAttemptId = "android-system-translation",
                        status = LiveTranslationStatus.LIVE,
                        translations = (current.translations + translation)
                            .distinctBy { it.translationId }
                            .takeLast(128)
                    )
                    LiveAssistantReducer.applyTranslationBatch(current, batch, listOf(command.source))
                }
                is SystemTranslationResult.Failure -> when (result.reason) {
                    // A cancelled call is expected after a newer request or a stop, so it changes
                    // nothing and nothing is saved.
                    SystemTranslationFailure.CANCELLED -> return
                    SystemTranslationFailure.MODEL_DOWNLOAD_REQUIRED ->
                        LiveAssistantReducer.markTranslationModelRequired(current)
                    else ->
                        LiveAssistantReducer.markStatus(
                            current,
                            current.translationLaneVersion,
                            LiveTranslationStatus.DEGRADED
                        )
                }
            }
            stateRepository.save(next)
            onStateChangedSafely(next)
        }
    }

    private fun disableTranslation(current: LiveAssistantSnapshot): LiveAssistantSnapshot =
        LiveAssistantReducer.markTranslationUnavailable(current)

    // Used for translation results. If the queue is full, the oldest pending Transcript is evicted
    // to make room. With no transcript to evict, the result is dropped and false is returned.
    private fun offerOptional(command: Command): Boolean {
        return synchronized(ingress) {
            if (closed) return@synchronized false
            if (ingress.offer(command)) return@synchronized true
            ingress.firstOrNull { it is Command.Transcript }?.let(ingress::remove)
            ingress.offer(command)
        }
    }

    // Builds a stable id from the source identity, the target language and the translated text.
    // The same result arriving twice yields the same id and is deduplicated.
    private fun translationId(
        source: LiveAssistantSourceSegment,
        targetLanguageTag: String,
        translatedText: String
    ): String {
        // The NUL separator keeps neighbouring fields from merging ambiguously. The target is
        // lowercased so tags differing only in case give one id.
        val identity = listOf(
            source.sessionId,
            source.liveVersion.toString(),
            source.segmentId,
            source.revision.toString(),
            targetLanguageTag.lowercase(Locale.ROOT),
            translatedText
        ).joinToString(separator = "\u0000")
        return "translation-${LiveAssistantText.sha256(identity)}"
    }

    // Marks insights DEGRADED after a processing failure. It does nothing when there is no saved
    // state, no insight provider, or a stopped insight lane.
    private fun markDegraded(sessionId: String) {
        runCatching {
            val current = stateRepository.load(sessionId) ?: return
            if (current.insightProviderKind == LiveInsightProviderKind.NONE ||
                current.insightStatus == LiveInsightStatus.STOPPED
            ) return
            val degraded = LiveAssistantReducer.markInsightStatus(
                current,
                current.insightLaneVersion,
                LiveInsightStatus.DEGRADED
            )
            stateRepository.save(degraded)
            onStateChangedSafely(degraded)
        }
    }

    // Listener exceptions are swallowed so that a faulty callback cannot stop the worker loop.
    private fun onStateChangedSafely(snapshot: LiveAssistantSnapshot) {
        runCatching { onStateChanged(snapshot) }
    }

    // Keeps the last maximum items in one pass. For example, with maximum 3 the sequence 1,2,3,4,5
    // leaves [3,4,5] after the front is removed twice.
    private fun <T> Sequence<T>.takeLastBounded(maximum: Int): List<T> {
        val retained = ArrayDeque<T>(maximum)
        for (value in this) {
            if (retained.size == maximum) retained.removeFirst()
            retained.addLast(value)
        }
        return retained.toList()
    }

    companion object {
        private const val LOCAL_PROVIDER_RUN_ID = "local-extractive-v1"
        private const val MAX_SOURCE_WINDOW = 4_096
        private const val MAX_STABLE_SOURCES = 128
        /**
         * The whole id must match: the prefix "session-" followed by exactly 32 lowercase hex
         * digits.
         */
        private val SESSION_ID = Regex("session-[0-9a-f]{32}")
    }
}

/*
 * Builds a supplier that reads live assistant preferences on each call and returns defaults
 * whenever loading throws.
 */
internal fun Context.liveAssistantPreferencesSupplier(): () -> LiveAssistantPreferences {
    // Created once and shared by every call of the returned supplier.
    val store = LiveAssistantPreferencesStore(this)
    return {
        runCatching { store.load() }.getOrElse { LiveAssistantPreferences() }
    }
}
