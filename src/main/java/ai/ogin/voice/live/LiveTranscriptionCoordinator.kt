/*
 * Moves committed capture chunks from the recording side to one background worker. The worker
 * verifies each chunk on disk, records it in a LiveTranscriptionSession, sends pending work to the
 * ASR provider stream and publishes a UI projection. Callers use tryOffer, stopSession and close,
 * which only touch the bounded queue, volatile flags and atomics. Session, stream, attempt and
 * timing fields are read and written only on the worker thread. For each chunk the order is: pick
 * or replace the session, verify, observe, connect if needed, dispatch, publish.
 */
package ai.ogin.voice.live

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.ChunkRecord
import ai.ogin.voice.capture.DurableCaptureFiles
import ai.ogin.voice.mobilecore.LiveBacklogLimits
import ai.ogin.voice.mobilecore.LiveConnectionState
import ai.ogin.voice.mobilecore.LiveFailureCode
import ai.ogin.voice.mobilecore.LiveLanguageStatus
import ai.ogin.voice.mobilecore.LiveSegmentStability
import ai.ogin.voice.mobilecore.LiveTranscriptionSession
import ai.ogin.voice.mobilecore.LiveTranscriptionSessionSnapshot
import ai.ogin.voice.mobilecore.PcmChunkReference
import ai.ogin.voice.mobilecore.PcmFormat
import ai.ogin.voice.mobilecore.PcmObservation

import android.content.Context
import android.system.Os
import android.system.OsConstants

import java.io.Closeable
import java.io.File
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * onStateChanged and onTranscriptChanged normally run on the worker thread, but the not-configured
 * projection is delivered on the thread calling tryOffer.
 */
class LiveTranscriptionCoordinator(
    context: Context,
    private val provider: LiveAsrProvider = UnavailableLiveAsrProvider,
    ingressCapacity: Int = 16,
    private val onStateChanged: (LiveUiSnapshot) -> Unit = {},
    private val onTranscriptChanged: (LiveTranscriptionSessionSnapshot) -> Unit = {},
) : Closeable {
    private sealed interface Command { data class Chunk(val snapshot: CaptureSnapshot, val record: ChunkRecord) : Command; data class Stop(val sessionId: String) : Command; data object Close : Command }
    private val captureStore = AtomicCaptureStore(context)
    private val captureFiles = DurableCaptureFiles(captureStore)
    private val verifiedLiveTranscriptStore = VerifiedLiveTranscriptStore(captureStore)
    private val uiStore = LiveUiStateStore(context)
    // A capacity outside 1..256 throws IllegalArgumentException during construction, before the
    // queue exists.
    private val ingress = ArrayBlockingQueue<Command>(ingressCapacity.also { require(it in 1..256) })
    private val executor = Executors.newSingleThreadExecutor()
    @Volatile private var closed = false
    // Written by stopSession on the caller's thread and checked on both sides, so chunks for a
    // stopped session are refused at offer time and skipped if already queued.
    @Volatile private var stoppedSessionId: String? = null
    private val droppedIngress = AtomicLong()
    // Lets a stop jump the queue: if the Stop offer fails because the queue is full, the worker
    // still applies it after its next take.
    private val pendingStopSession = AtomicReference<String?>()
    private var session: LiveTranscriptionSession? = null
    private var stream: LiveAsrStream? = null
    private var attemptId: String? = null
    // Furthest end time of any verified chunk in the current session, passed to
    // LiveProviderBoundary.validate as the limit for provider events.
    private var maxCommittedEndUs = 0L
    // Touched from tryOffer's caller thread, so NOT_CONFIGURED is published at most once per
    // session id.
    private var unavailablePublishedSessionId: String? = null
    init { executor.execute(::runLoop) }
    fun tryOffer(snapshot: CaptureSnapshot, record: ChunkRecord): Boolean {
        if (closed) return false
        // A provider whose configured check throws is treated as unconfigured.
        if (!runCatching { provider.configured }.getOrDefault(false)) {
            publishUnavailableOnce(snapshot.sessionId)
            return false
        }
        if (stoppedSessionId == snapshot.sessionId) return false
        // Only the newest committed chunk of a recording snapshot is accepted: nextSequence 6
        // requires record.sequence 5, so stale records are refused.
        if (snapshot.phase != CapturePhase.RECORDING || snapshot.nextSequence != record.sequence + 1L) return false
        // A failed offer bumps droppedIngress, which makes the next publish report DEGRADED.
        return ingress.offer(Command.Chunk(snapshot, record)).also { if (!it) droppedIngress.incrementAndGet() }
    }
    fun stopSession(sessionId: String): Boolean {
        // The id must be "session-" plus 32 lowercase hex digits. The result of the Stop offer is
        // ignored because pendingStopSession covers a full queue.
        if (closed || !sessionId.matches(Regex("session-[0-9a-f]{32}"))) return false
        stoppedSessionId = sessionId
        pendingStopSession.set(sessionId)
        ingress.offer(Command.Stop(sessionId))
        return true
    }
    override fun close() {
        if (closed) return; closed = true
        // clear discards queued chunks before the Close sentinel, and shutdownNow interrupts a
        // blocked take so the loop breaks.
        ingress.clear(); ingress.offer(Command.Close); executor.shutdownNow()
    }
    private fun runLoop() {
        while (!closed || ingress.isNotEmpty()) {
            val command = try { ingress.take() } catch (_: InterruptedException) { break }
            // A requested stop is applied before the next queued command is handled.
            val urgentStop = pendingStopSession.getAndSet(null)
            // stop acts only when the id matches the current session, so a queued Stop for a
            // session that is already stopped just stops and publishes it again.
            if (urgentStop != null) stop(urgentStop)
            when (command) {
                is Command.Chunk -> process(command)
                is Command.Stop -> stop(command.sessionId)
                Command.Close -> break
            }
        }
        closeStream(); executor.shutdown()
    }
    private fun process(command: Command.Chunk) {
        // Drops chunks queued before stopSession was called.
        if (stoppedSessionId == command.snapshot.sessionId) return
        ensureSession(command.snapshot.sessionId)
        try {
            val verified = captureFiles.verifyCommittedChunk(command.snapshot, command.record)
            val active = requireNotNull(session)
            // Duration is frameCount × 1_000_000 / sampleRateHz, so 48000 frames at 48000 Hz gives
            // 1_000_000 µs. multiplyExact throws on overflow and ends in the catch below. Bit
            // depth is fixed at 16.
            val chunk = PcmChunkReference(command.snapshot.sessionId, verified.record.sequence, "audio/chunks/${verified.record.fileName}", verified.record.startOffsetUs, verified.record.frameCount, Math.multiplyExact(verified.record.frameCount, 1_000_000L)/verified.record.sampleRateHz, verified.record.byteCount, PcmFormat(verified.record.sampleRateHz, 16, verified.record.channelCount), verified.record.sha256, verified.metadataSha256)
            maxCommittedEndUs = Math.max(maxCommittedEndUs, Math.addExact(chunk.startMonotonicUs, chunk.durationUs))
            active.observe(PcmObservation(verified.record.sequence, chunk))
            ensureConnected(active)
            dispatch(active, command.snapshot.sessionId)
            // A stop or close during the provider call suppresses this publish, because stop
            // publishes on its own.
            if (closed || stoppedSessionId == command.snapshot.sessionId) return
            publish(active)
        } catch (error: Exception) {
            if (closed) return
            // Failures mark the attempt retrying, using the provider's failure code or UNEXPECTED.
            // The stream is closed so the next chunk opens a fresh attempt, and publishing is
            // forced to DEGRADED.
            session?.let { active -> attemptId?.let { id -> runCatching { active.markRetrying(id, (error as? LiveAsrFailureException)?.failureCode ?: LiveFailureCode.UNEXPECTED) } }; closeStream(); publish(active, true) }
        }
    }
    private fun ensureSession(sessionId: String) {
        if (session?.sessionId == sessionId) return
        // The previous session is stopped and its stream closed before the new one replaces it.
        session?.stop(); closeStream()
        session = LiveTranscriptionSession(sessionId, LiveBacklogLimits(24, 48L * 1024 * 1024, 120_000_000L, 0.6, 4096))
        maxCommittedEndUs = 0L
    }
    private fun ensureConnected(active: LiveTranscriptionSession) {
        if (stream != null) return
        val id = "attempt-${UUID.randomUUID().toString().replace("-", "")}"
        // CONNECTING is published before open. If open throws, stream stays null and attemptId
        // stays set, so the catch in process can mark this attempt retrying.
        active.beginConnecting(id); attemptId = id; publish(active)
        val opened = provider.open(active.sessionId, id)
        stream = opened; active.markLive(id)
    }
    // Drains the session's dispatch queue. Work is acknowledged only after every validated event
    // is accepted, so any exception leaves the current item unacknowledged.
    private fun dispatch(active: LiveTranscriptionSession, sessionId: String) {
        while (true) {
            val work = active.nextForDispatch() ?: break
            val id = requireNotNull(attemptId)
            // The file is resolved by name only, inside the session's chunks directory.
            val pcmFile = File(captureStore.chunksDirectory(sessionId), work.observation.chunk.relativePath.substringAfterLast('/'))
            val activeStream = requireNotNull(stream)
            val transcriptEvents = activeStream.transcribe(LiveProviderRequest(sessionId, id, work.observation, verifyPcmImmediatelyBeforeDispatch(pcmFile, work.observation.chunk)))
            // Events from a transcribe call that finished after a stop or close are discarded
            // unacknowledged.
            if (closed || stoppedSessionId == sessionId) break
            LiveProviderBoundary.validate(transcriptEvents, sessionId, id, maxCommittedEndUs).forEach { event -> require(active.acceptTranscriptEvent(event).accepted) { "provider event violates transcript ordering" } }
            active.acknowledgeWork(work.idempotencyKey)
        }
    }
    private fun stop(sessionId: String) {
        session?.takeIf { it.sessionId == sessionId }?.let { active -> active.stop(); publish(active); closeStream() }
    }
    private fun publish(active: LiveTranscriptionSession, forceDegraded: Boolean = false) {
        // Failures never escape publish. A failed uiStore.save skips both callbacks, while a
        // failed mergeStable does not.
        runCatching {
            val snapshot = active.snapshot()
            runCatching { verifiedLiveTranscriptStore.mergeStable(snapshot) }
            // getAndSet resets the counter, so one batch of drops degrades one projection.
            val threadIngressDrops = droppedIngress.getAndSet(0L)
            val ingressDropped = threadIngressDrops > 0L
            // The last eight segments are shown, with interim ones marked by a trailing ellipsis.
            val caption = boundedCaptionTail(snapshot.transcript.recentSegments.takeLast(8).joinToString("\n") { if (it.stability == LiveSegmentStability.INTERIM) "${it.text} …" else it.text })
            val projection = LiveUiSnapshot(
                sessionId = active.sessionId,
                version = snapshot.version,
                status = when {
                    // A forced or drop-triggered DEGRADED overrides every connection state.
                    forceDegraded || ingressDropped -> LiveUiStatus.DEGRADED
                    snapshot.state == LiveConnectionState.OFFLINE -> LiveUiStatus.NOT_CONFIGURED
                    snapshot.state == LiveConnectionState.CONNECTING -> LiveUiStatus.CONNECTING
                    snapshot.state == LiveConnectionState.LIVE -> LiveUiStatus.LIVE
                    snapshot.state == LiveConnectionState.RETRYING -> LiveUiStatus.RETRYING
                    snapshot.state == LiveConnectionState.BACKLOGGED || snapshot.state == LiveConnectionState.DEGRADED -> LiveUiStatus.DEGRADED
                    else -> LiveUiStatus.STOPPED
                },
                caption = caption,
                languageTag = snapshot.transcript.language.takeIf { it.status == LiveLanguageStatus.DETECTED }?.languageTag,
                queuedItems = snapshot.queue.totalItems,
                stableThroughUs = snapshot.transcript.stableThroughMonotonicUs
            )
            uiStore.save(projection)
            runCatching { onStateChanged(projection) }
            runCatching { onTranscriptChanged(snapshot) }
        }
    }
    private fun closeStream() {
        runCatching { stream?.close() }
        // attemptId is cleared together with the stream, so ensureConnected starts a new attempt.
        stream = null; attemptId = null
    }
    private fun publishUnavailableOnce(sessionId: String) {
        if (unavailablePublishedSessionId == sessionId) return
        unavailablePublishedSessionId = sessionId
        val projection = LiveUiSnapshot(sessionId, 0L, LiveUiStatus.NOT_CONFIGURED)
        runCatching { uiStore.save(projection) }
        runCatching { onStateChanged(projection) }
    }
    // Keeps the last 8000 chars. If the cut lands inside a surrogate pair, the orphaned low
    // surrogate is dropped and 7999 remain.
    private fun boundedCaptionTail(value: String): String { if (value.length <= 8000) return value; val tail = value.takeLast(8000); return if (tail.firstOrNull()?.isLowSurrogate() == true) tail.drop(1) else tail }
    // The file must sit directly in the session's chunks directory under the expected name and
    // have no symlinked path. lstat must show a regular file with one hard link, and its size and
    // SHA-256 must match. Any mismatch throws, ending in process's catch.
    private fun verifyPcmImmediatelyBeforeDispatch(file: File, reference: PcmChunkReference): File {
        val expectedDirectory = File(captureStore.sessionDirectory(reference.recordingSessionId), "chunks")
        require(expectedDirectory.isDirectory)
        require(file.absoluteFile.parentFile == expectedDirectory.absoluteFile && file.name == reference.relativePath.substringAfterLast('/'))
        require(file.canonicalFile == file.absoluteFile) { "LIVE PCM path is indirect" }
        val status = Os.lstat(file.absolutePath)
        require(OsConstants.S_ISREG(status.st_mode) && status.st_nlink == 1L && file.length() == reference.byteCount && DurableCaptureFiles.sha256(file) == reference.contentSha256)
        return file
    }
}
