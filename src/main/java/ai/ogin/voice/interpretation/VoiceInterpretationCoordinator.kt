/*
 * Turns a stream of live assistant snapshots into spoken translations, one utterance at a time, on
 * a single worker thread. Caller threads use tryOffer, stopSession, refreshPreferences or close,
 * which only place commands on a small bounded queue. The worker loop takes each command and runs
 * process, playbackFinished or stop. process loads the session state, queues eligible translations
 * by lineage, then drain either starts playback or publishes why it cannot. Each playback result
 * comes back as a queued command, so completion re-enters drain on the same thread. Every state
 * change goes through publish, and retired utterance IDs are remembered so they are not queued
 * again while held.
 */
package ai.ogin.voice.interpretation

import ai.ogin.voice.liveinsights.LiveAssistantSnapshot
import ai.ogin.voice.liveinsights.LiveTranslation
import ai.ogin.voice.liveinsights.LiveTranslationStatus
import android.content.Context
import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors

/**
 * The pending queue, active utterance, retired IDs, current state and last snapshot are touched
 * only from the worker thread, so they need no locking. Only ingress is shared across threads, and
 * it is guarded by its own monitor for the compound evict-then-offer steps.
 */
internal class VoiceInterpretationCoordinator(
    private val stateRepository: VoiceInterpretationStateRepository,
    private val preferencesSupplier: () -> VoiceInterpretationPreferences,
    private val playback: VoicePlaybackEngine,
    private val routeResolver: VoiceOutputRouteResolver,
    ingressCapacity: Int = 8,
    private val onStateChanged: (VoiceInterpretationSnapshot) -> Unit = {},
) : Closeable {
    // Builds the default state store, preference supplier, playback engine and route resolver from
    // the given context.
    constructor(
        context: Context,
        ingressCapacity: Int = 8,
        onStateChanged: (VoiceInterpretationSnapshot) -> Unit = {},
    ) : this(
        VoiceInterpretationStateStore(context),
        context.voicePreferencesSupplier(),
        androidPlaybackSafely(context),
        AndroidVoiceOutputRouteResolver(context),
        ingressCapacity,
        onStateChanged,
    )

    init {
        // Throws IllegalArgumentException for capacities outside 2 to 32. This block runs before
        // ingress is created, so an invalid value fails before any queue is allocated.
        require(ingressCapacity in 2..32)
    }

    // Bounded hand-off between caller threads and the worker. When it is full, assistant snapshots
    // are the commands chosen for eviction.
    private val ingress = ArrayBlockingQueue<Command>(ingressCapacity)
    // A single thread, so commands run strictly in queue order and never overlap.
    private val executor = Executors.newSingleThreadExecutor()
    // Utterances waiting to be spoken, oldest first; enqueueOrReplace caps it at 32.
    private val pending = ArrayDeque<VoiceInterpretationUtterance>()
    // Insertion-ordered so that retire can drop the oldest IDs first once more than
    // MAX_RETIRED_IDS are held.
    private val retiredUtteranceIds = linkedSetOf<String>()

    // Set by close on any thread and read by producers and the worker, hence volatile.
    @Volatile private var closed = false
    private var currentState: VoiceInterpretationSnapshot? = null
    // The one utterance currently handed to playback, or null.
    private var active: VoiceInterpretationUtterance? = null
    // Lets Refresh and CapabilityChanged re-run process without a new snapshot. stop clears it.
    private var lastAssistant: LiveAssistantSnapshot? = null

    // Runs after all property initializers above, so neither the worker loop nor the capability
    // callback can see an uninitialized field.
    init {
        playback.setCapabilityChangedListener { offerOptional(Command.CapabilityChanged) }
        executor.execute(::runLoop)
    }

    // Returns false after close, for stopped snapshots, or when the queue is full and its oldest
    // snapshot is from the same session and at least as new. Example at capacity 2 holding
    // [Assistant v5, Refresh]: offering v4 of that session returns false, while v6 evicts v5 and
    // ends up behind Refresh.
    fun tryOffer(snapshot: LiveAssistantSnapshot): Boolean {
        if (closed) return false
        if (snapshot.translationStatus == LiveTranslationStatus.STOPPED) return false
        val command = Command.Assistant(snapshot)
        synchronized(ingress) {
            if (ingress.offer(command)) return true
            // Queue is full: make room by evicting the oldest assistant snapshot unless it is already newer.
            val oldestAssistant = ingress.firstOrNull { it is Command.Assistant }
            if (oldestAssistant is Command.Assistant) {
                if (oldestAssistant.snapshot.sessionId == snapshot.sessionId &&
                    oldestAssistant.snapshot.version >= snapshot.version
                ) {
                    return false
                }
                ingress.remove(oldestAssistant)
            }
            // Fails, returning false, when the full queue held no assistant snapshot to evict.
            return ingress.offer(command)
        }
    }

    fun refreshPreferences(): Boolean = offerOptional(Command.Refresh)
    // Drops queued snapshots and refreshes so nothing from before the stop is processed after it,
    // then queues Stop. The ID must be "session-" followed by 32 lowercase hex digits. Returns
    // false if the queue is still full.
    fun stopSession(sessionId: String): Boolean {
        if (closed || !SESSION_ID.matches(sessionId)) return false
        synchronized(ingress) {
            ingress.removeIf { it is Command.Assistant || it === Command.Refresh }
            return ingress.offer(Command.Stop(sessionId))
        }
    }

    // Clearing the queue and adding Close lets the worker exit after its current command, and
    // shutdownNow also interrupts a blocked take. Playback errors here are ignored so shutdown
    // always completes. A second call returns at once.
    override fun close() {
        if (closed) return
        closed = true
        synchronized(ingress) {
            ingress.clear()
            ingress.offer(Command.Close)
        }
        runCatching { playback.cancel() }
        runCatching { playback.close() }
        executor.shutdownNow()
    }

    private fun runLoop() {
        // Keeps running after close while commands remain, so the queued Close is taken and ends
        // the loop.
        while (!closed || ingress.isNotEmpty()) {
            val command = try {
                ingress.take()
            } catch (_: InterruptedException) {
                break
            }
            when (command) {
                is Command.Assistant -> process(command.snapshot)
                // Reapplies the last snapshot so new preferences or TTS capability take effect.
                // This does nothing before the first snapshot or after stop.
                Command.Refresh, Command.CapabilityChanged -> lastAssistant?.let(::process)
                Command.Close -> break
                is Command.PlaybackFinished -> playbackFinished(command)
                is Command.Stop -> stop(command.sessionId)
            }
        }
        executor.shutdown()
    }

    // State comes from the cache for this session, else the repository, else a fresh initial
    // snapshot. Every ID that state lists as recent, last spoken or active is retired, so a reload
    // does not speak them again. Any exception degrades the current state instead of ending the
    // loop.
    private fun process(assistant: LiveAssistantSnapshot) {
        if (closed || assistant.translationStatus == LiveTranslationStatus.STOPPED) return
        runCatching {
            // Only a switch from one known session to another resets. The first snapshot, and the
            // first one after stop, do not.
            if (lastAssistant?.sessionId != null && lastAssistant?.sessionId != assistant.sessionId) {
                retirePendingAndActive()
                retiredUtteranceIds.clear()
                currentState = null
            }
            lastAssistant = assistant
            val preferences = runCatching { preferencesSupplier() }
                .getOrElse { VoiceInterpretationPreferences() }
            val loaded = currentState?.takeIf { it.sessionId == assistant.sessionId }
                ?: stateRepository.load(assistant.sessionId)
                ?: VoiceInterpretationSnapshot.initial(assistant.sessionId, preferences, assistant.preferences.targetLanguageTag)
            // A different target language makes everything queued or playing stale, so it is
            // retired before the new translations are queued.
            if (!loaded.targetLanguageTag.equals(assistant.preferences.targetLanguageTag, ignoreCase = true)) {
                retirePendingAndActive()
            }
            loaded.recentUtteranceIds.forEach(::retire)
            loaded.lastSpokenUtteranceId?.let(::retire)
            loaded.activeUtteranceId?.let(::retire)
            // Keeps only translations in the current target language, ordered by source start time
            // and then by segment revision. For equal start times, the higher revision is enqueued
            // last.
            val eligible = assistant.translations
                .asSequence()
                .filter { it.targetLanguageTag.equals(assistant.preferences.targetLanguageTag, ignoreCase = true) }
                .sortedWith(
                    compareBy<LiveTranslation> { it.source.startMonotonicUs }
                        .thenBy { it.source.sourceSegmentRevision },
                )
                .map(VoiceInterpretationUtterance::fromTranslation)
                .toList()
            // While disabled or paused, incoming translations are retired rather than held, so
            // resuming does not replay what arrived in the meantime.
            if (!preferences.enabled || preferences.paused) {
                eligible.forEach { retire(it.key.stableId) }
                retirePendingAndActive()
                publish(
                    loaded.copy(
                        status = if (preferences.enabled) VoiceInterpretationStatus.PAUSED else VoiceInterpretationStatus.DISABLED,
                        preferences = preferences,
                        targetLanguageTag = assistant.preferences.targetLanguageTag,
                        capability = capabilitySafely(assistant.preferences.targetLanguageTag, preferences.selectedVoiceName),
                        outputRoute = outputRoute(preferences),
                        queuedCount = 0,
                        activeUtteranceId = null,
                        echoWarning = false,
                        reasonCode = if (preferences.enabled) "interpretation_paused" else "interpretation_disabled",
                    ),
                )
                return
            }
            eligible.forEach(::enqueueOrReplace)
            val capability = capabilitySafely(assistant.preferences.targetLanguageTag, preferences.selectedVoiceName)
            val route = outputRoute(preferences)
            val status = when {
                active != null -> VoiceInterpretationStatus.SPEAKING
                else -> VoiceInterpretationStatus.READY
            }
            // Stored without publishing, because preferences here are enabled and not paused, and
            // drain publishes on every remaining path.
            currentState = loaded.copy(
                status = status,
                preferences = preferences,
                targetLanguageTag = assistant.preferences.targetLanguageTag,
                capability = capability,
                outputRoute = route,
                queuedCount = pending.size,
                activeUtteranceId = active?.key?.stableId,
                echoWarning = route == VoiceOutputRoute.SPEAKER,
                reasonCode = null,
            )
            drain()
        }.onFailure { degradeCurrent("tts_pipeline_failed") }
    }

    // An already retired candidate is skipped first, so it replaces nothing. Otherwise a new
    // revision of a lineage replaces older ones: pending siblings are removed and retired, and a
    // playing sibling is cancelled. The candidate is then skipped if it is already playing or
    // pending. Example: with pending [a1, b1], enqueueing a2 of a1's lineage gives [b1,
    // a2], so the replacement moves to the back.
    private fun enqueueOrReplace(candidate: VoiceInterpretationUtterance) {
        val candidateId = candidate.key.stableId
        if (candidateId in retiredUtteranceIds) return
        pending.filter { it.key.lineageId == candidate.key.lineageId && it.key.stableId != candidateId }
            .toList()
            .forEach { stale ->
                pending.remove(stale)
                retire(stale.key.stableId)
            }
        if (active?.key?.lineageId == candidate.key.lineageId && active?.key?.stableId != candidateId) {
            val stale = active
            active = null
            stale?.let { retire(it.key.stableId) }
            // The finish callback of the cancelled playback is later ignored, because active no
            // longer matches its ID.
            runCatching { playback.cancel() }
        }
        if (candidateId in retiredUtteranceIds || active?.key?.stableId == candidateId ||
            pending.any { it.key.stableId == candidateId }
        ) return
        // At the cap, the oldest pending utterance is dropped and retired so it is not queued
        // again.
        if (pending.size == VoiceInterpretationSnapshot.MAX_QUEUE_DEPTH) {
            retire(pending.removeFirst().key.stableId)
        }
        pending.addLast(candidate)
    }

    // An active utterance is cancelled if the engine is no longer ready or headphones were lost.
    // An active utterance that is still playing only refreshes the SPEAKING state. Otherwise the
    // first blocking reason is published, or the head of pending starts playing. Only one
    // utterance plays at a time; the next starts from playbackFinished.
    private fun drain() {
        val state = currentState ?: return
        val preferences = state.preferences
        if (!preferences.enabled || preferences.paused) return
        val capability = capabilitySafely(state.targetLanguageTag, preferences.selectedVoiceName)
        val route = outputRoute(preferences)
        if (active != null && capability.status != TextToSpeechCapabilityStatus.READY) {
            val stale = active
            active = null
            stale?.let { retire(it.key.stableId) }
            runCatching { playback.cancel() }
            publish(
                state.copy(
                    status = if (capability.status == TextToSpeechCapabilityStatus.INITIALIZING) {
                        VoiceInterpretationStatus.INITIALIZING
                    } else {
                        VoiceInterpretationStatus.DEGRADED
                    },
                    capability = capability,
                    outputRoute = route,
                    queuedCount = pending.size,
                    activeUtteranceId = null,
                    echoWarning = route == VoiceOutputRoute.SPEAKER,
                    reasonCode = capability.reasonCode ?: "tts_unavailable",
                ),
            )
            return
        }
        val activeRouteBlocked = active != null && route == VoiceOutputRoute.BLOCKED_NO_HEADPHONES
        if (activeRouteBlocked) {
            val stale = active
            active = null
            stale?.let { retire(it.key.stableId) }
            runCatching { playback.cancel() }
            publish(
                state.copy(
                    status = VoiceInterpretationStatus.WAITING_FOR_HEADPHONES,
                    capability = capability,
                    outputRoute = route,
                    queuedCount = pending.size,
                    activeUtteranceId = null,
                    echoWarning = false,
                    reasonCode = "headphones_required",
                ),
            )
            return
        }
        if (active != null) {
            publish(
                state.copy(
                    status = VoiceInterpretationStatus.SPEAKING,
                    capability = capability,
                    outputRoute = route,
                    queuedCount = pending.size,
                    activeUtteranceId = active?.key?.stableId,
                    echoWarning = route == VoiceOutputRoute.SPEAKER,
                    reasonCode = if (route == VoiceOutputRoute.SPEAKER) "speaker_echo_risk" else null,
                ),
            )
            return
        }
        // Checked in this order, so an initializing engine is reported before missing headphones,
        // and an empty queue only when nothing else blocks.
        val blockedStatus = when {
            capability.status == TextToSpeechCapabilityStatus.INITIALIZING ->
                VoiceInterpretationStatus.INITIALIZING to "tts_initializing"
            capability.status != TextToSpeechCapabilityStatus.READY ->
                VoiceInterpretationStatus.DEGRADED to (capability.reasonCode ?: "tts_unavailable")
            route == VoiceOutputRoute.BLOCKED_NO_HEADPHONES ->
                VoiceInterpretationStatus.WAITING_FOR_HEADPHONES to "headphones_required"
            pending.isEmpty() ->
                VoiceInterpretationStatus.WAITING_FOR_TRANSLATION to "translation_waiting"
            else -> null
        }
        if (blockedStatus != null) {
            publish(
                state.copy(
                    status = blockedStatus.first,
                    capability = capability,
                    outputRoute = route,
                    queuedCount = pending.size,
                    activeUtteranceId = null,
                    echoWarning = route == VoiceOutputRoute.SPEAKER,
                    reasonCode = blockedStatus.second,
                ),
            )
            return
        }
        val next = pending.removeFirst()
        // Set before speak, so the finish command processed later on this thread matches it.
        active = next
        val speakingState = state.copy(
            status = VoiceInterpretationStatus.SPEAKING,
            capability = capability,
            outputRoute = route,
            queuedCount = pending.size,
            activeUtteranceId = next.key.stableId,
            echoWarning = route == VoiceOutputRoute.SPEAKER,
            reasonCode = if (route == VoiceOutputRoute.SPEAKER) "speaker_echo_risk" else null,
        )
        publish(speakingState)
        val accepted = runCatching {
            playback.speak(
                request = VoicePlaybackRequest(
                    utterance = next,
                    targetLanguageTag = state.targetLanguageTag,
                    selectedVoiceName = preferences.selectedVoiceName,
                    speechRatePercent = preferences.speechRatePercent,
                    volumePercent = preferences.volumePercent,
                ),
            ) { outcome -> offerOptional(Command.PlaybackFinished(next.key.stableId, outcome)) }
        }.getOrDefault(false)
        // A rejected or throwing speak retires the utterance, so it is not retried, and the state
        // stays DEGRADED until the next process call.
        if (!accepted && active?.key?.stableId == next.key.stableId) {
            active = null
            retire(next.key.stableId)
            publish(speakingState.copy(status = VoiceInterpretationStatus.DEGRADED, activeUtteranceId = null, reasonCode = "tts_playback_rejected"))
        }
    }

    // Ignores finishes for anything but the active utterance, such as callbacks from cancelled
    // playback. Completion records the ID as last spoken and continues through drain. Any other
    // outcome retires the ID and publishes DEGRADED with a reason from playbackReason, and nothing
    // plays until the next process call.
    private fun playbackFinished(command: Command.PlaybackFinished) {
        val current = active ?: return
        if (current.key.stableId != command.utteranceId) return
        active = null
        retire(command.utteranceId)
        val state = currentState ?: return
        val completed = command.outcome == VoicePlaybackOutcome.COMPLETED
        currentState = state.copy(
            status = if (completed) VoiceInterpretationStatus.READY else VoiceInterpretationStatus.DEGRADED,
            queuedCount = pending.size,
            activeUtteranceId = null,
            lastSpokenUtteranceId = if (completed) command.utteranceId else state.lastSpokenUtteranceId,
            reasonCode = if (completed) null else playbackReason(command.outcome),
        )
        if (completed) {
            drain()
        } else {
            publish(requireNotNull(currentState))
        }
    }

    // Ignores IDs that match neither the last snapshot nor the current state. Falls back to the
    // stored state, and publishes nothing if there is none. Clearing lastAssistant makes later
    // Refresh and CapabilityChanged commands do nothing until a new snapshot arrives.
    private fun stop(sessionId: String) {
        if (lastAssistant?.sessionId != sessionId && currentState?.sessionId != sessionId) return
        retirePendingAndActive()
        val state = currentState ?: runCatching { stateRepository.load(sessionId) }.getOrNull() ?: return
        publish(
            state.copy(
                status = VoiceInterpretationStatus.STOPPED,
                queuedCount = 0,
                activeUtteranceId = null,
                echoWarning = false,
                reasonCode = "meeting_stopped",
            ),
        )
        lastAssistant = null
    }

    private fun retirePendingAndActive() {
        pending.forEach { retire(it.key.stableId) }
        pending.clear()
        val activeValue = active
        active = null
        activeValue?.let { retire(it.key.stableId) }
        // Cancels playback only when something was actually playing.
        if (activeValue != null) runCatching { playback.cancel() }
    }

    // Adding an ID that is already held keeps its original position, so eviction follows first
    // retirement. Example: with 256 IDs held, one new ID evicts the earliest.
    private fun retire(utteranceId: String) {
        retiredUtteranceIds += utteranceId
        while (retiredUtteranceIds.size > MAX_RETIRED_IDS) {
            retiredUtteranceIds.remove(retiredUtteranceIds.first())
        }
    }

    private fun outputRoute(preferences: VoiceInterpretationPreferences): VoiceOutputRoute = when {
        // Headphones win whenever present. A resolver that throws counts as no headphones, which
        // gives SPEAKER only if speaker playback is allowed.
        runCatching { routeResolver.headphonesAvailable() }.getOrDefault(false) -> VoiceOutputRoute.HEADPHONES
        preferences.speakerPlaybackAllowed -> VoiceOutputRoute.SPEAKER
        else -> VoiceOutputRoute.BLOCKED_NO_HEADPHONES
    }

    // Any failure while reading capability is reported as ENGINE_UNAVAILABLE, which drain treats
    // as not ready.
    private fun capabilitySafely(
        targetLanguageTag: String,
        selectedVoiceName: String?,
    ): TextToSpeechCapabilitySnapshot = runCatching {
        playback.capability(targetLanguageTag, selectedVoiceName)
    }.getOrElse {
        TextToSpeechCapabilitySnapshot(
            status = TextToSpeechCapabilityStatus.ENGINE_UNAVAILABLE,
            targetLanguageTag = targetLanguageTag,
            reasonCode = "tts_capability_failed",
        )
    }

    // Each version is one more than the current state's, or the snapshot's own when there is none,
    // so numbering continues from a loaded snapshot. Retired IDs are saved with the state so
    // process can restore them after a reload. Save and listener failures are swallowed so
    // publishing never throws into the loop.
    private fun publish(snapshot: VoiceInterpretationSnapshot) {
        val versioned = snapshot.copy(
            version = (currentState?.version ?: snapshot.version) + 1L,
            recentUtteranceIds = retiredUtteranceIds.toList(),
        )
        currentState = versioned
        runCatching { stateRepository.save(versioned) }
        runCatching { onStateChanged(versioned) }
    }

    private fun degradeCurrent(reasonCode: String) {
        // Does nothing if process fails before any state was stored.
        val state = currentState ?: return
        publish(
            state.copy(
                status = VoiceInterpretationStatus.DEGRADED,
                queuedCount = pending.size,
                activeUtteranceId = active?.key?.stableId,
                reasonCode = reasonCode,
            ),
        )
    }

    private fun playbackReason(outcome: VoicePlaybackOutcome): String = when (outcome) {
        VoicePlaybackOutcome.COMPLETED -> "tts_completed"
        VoicePlaybackOutcome.CANCELLED -> "tts_cancelled"
        VoicePlaybackOutcome.FAILED -> "tts_playback_failed"
        VoicePlaybackOutcome.AUDIO_FOCUS_DENIED -> "tts_audio_focus_denied"
    }

    // For commands that may be dropped: when the queue is full it evicts the oldest assistant
    // snapshot. Returns false after close or when there was nothing to evict.
    private fun offerOptional(command: Command): Boolean = synchronized(ingress) {
        if (closed) return false
        if (ingress.offer(command)) return true
        ingress.firstOrNull { it is Command.Assistant }?.let(ingress::remove)
        ingress.offer(command)
    }

    // Work items for the worker loop. PlaybackFinished ties a playback result to the utterance ID
    // it was started for.
    private sealed interface Command {
        data class Assistant(val snapshot: LiveAssistantSnapshot) : Command
        data object Refresh : Command
        data object CapabilityChanged : Command
        data object Close : Command

        data class PlaybackFinished(
            val utteranceId: String,
            val outcome: VoicePlaybackOutcome,
        ) : Command

        data class Stop(val sessionId: String) : Command
    }

    companion object {
        /**
         * Bounds retiredUtteranceIds, and with it the recentUtteranceIds list saved with each
         * state.
         */
        private const val MAX_RETIRED_IDS = 256
        private val SESSION_ID = Regex("session-[0-9a-f]{32}")
    }
}

/*
 * Builds Android dependencies so that failures fall back to defaults instead of throwing.
 */
internal fun Context.voicePreferencesSupplier(): () -> VoiceInterpretationPreferences {
    val store = VoiceInterpretationPreferencesStore(this)
    // The store is created once, and each call to the supplier reloads it, returning default
    // preferences if loading throws.
    return {
        try {
            store.load()
        } catch (cause: Throwable) {
            VoiceInterpretationPreferences()
        }
    }
}

internal fun androidPlaybackSafely(context: Context): VoicePlaybackEngine = try {
    AndroidTextToSpeechPlayback(context)
} catch (cause: Throwable) {
    UnavailableVoicePlaybackEngine()
}
