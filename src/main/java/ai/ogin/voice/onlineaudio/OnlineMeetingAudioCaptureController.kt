/*
 * Captures audio that other apps play through a MediaProjection-backed AudioRecord at 48 kHz mono
 * 16-bit. It slices the stream into roughly one-second PCM chunks and commits only the chunks that
 * hold non-silent samples to a lane store; it also runs audio-only imports from content URIs.
 * Every status change goes through publish, which mutates the persisted snapshot for the session
 * and forwards the result to the onStateChanged listener. start checks its inputs and takes the
 * projection on the caller's thread, then hands the blocking read loop to a single-thread capture
 * executor. stop, the projection's onStop callback and close all end in requestStopInternal, which
 * records the first stop reason under the lock and stops the record and projection so the loop can
 * exit.
 */
package ai.ogin.voice.onlineaudio

import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.mobilecore.requireSessionId
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.system.ErrnoException
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONException

/**
 * Owns at most one live playback capture at a time, tracked by activeSessionId. close ends that
 * capture and shuts down both workers.
 */
internal class OnlineMeetingAudioCaptureController(
    context: Context,
    private val onStateChanged: (OnlineMeetingAudioSnapshot) -> Unit = {},
) : Closeable {
    // Keeps a long-lived context for the stores and system services, and falls back to the given
    // context when applicationContext is null.
    private val applicationContext = context.applicationContext ?: context
    private val stateStore = OnlineMeetingAudioStateStore(applicationContext)
    private val laneStore = PlaybackPcmLaneStore(stateStore)
    private val importer = SafAudioOnlyImporter(applicationContext.contentResolver, stateStore)
    private val projectionManager = applicationContext.getSystemService(MediaProjectionManager::class.java)
    // The capture loop and imports run on separate single-thread executors. An import never queues
    // behind the long-running loop, and at most one capture loop runs at once.
    private val captureExecutor = Executors.newSingleThreadExecutor()
    private val importExecutor = Executors.newSingleThreadExecutor()
    // MediaProjection callbacks such as onStop are delivered on the main thread through this
    // handler.
    private val callbackHandler = Handler(Looper.getMainLooper())
    // Guards activeProjection, activeProjectionCallback, activeRecord, activeSessionId and
    // requestedStopReason, which are read and written from the caller, main and capture threads.
    private val lock = Any()

    // Volatile because the capture loop condition and every public entry point read it without
    // taking the lock.
    @Volatile
    private var closed = false
    // Set together in start and cleared together in releaseProjection, and only while
    // activeSessionId still matches the finishing session.
    private var activeProjection: MediaProjection? = null
    private var activeProjectionCallback: MediaProjection.Callback? = null
    // Stays null until the capture loop has built and initialized its record, so a stop that
    // arrives earlier cannot stop it directly.
    private var activeRecord: AudioRecord? = null
    private var activeSessionId: String? = null
    // Non-null means a stop is in progress. requestStopInternal keeps the first reason it is
    // given, and later reasons are ignored.
    private var requestedStopReason: PlaybackCaptureStopReason? = null

    // After an interruption, reconciles the PCM chunks already on disk with the stored snapshot
    // and rewrites the live counters. Nothing is published when reconcile finds no chunks and no
    // snapshot exists, and every failure is absorbed by runCatching.
    fun recoverInterrupted(sessionId: String) {
        if (closed) return
        runCatching {
            val reconciled = laneStore.reconcile(sessionId)
            // Falls back to plain load when there is nothing to recover, so an existing snapshot
            // still gets its counters refreshed.
            val recovered = stateStore.recoverInterrupted(sessionId, Build.VERSION.SDK_INT)
                ?: stateStore.load(sessionId)
            if (reconciled.isNotEmpty() || recovered != null) {
                // Sums chunk sizes with overflow checking; for example, chunks of 98_304 and
                // 50_000 bytes give 148_304. An ArithmeticException is absorbed by the surrounding
                // runCatching, which leaves the snapshot untouched.
                val liveBytes = reconciled.fold(0L) { total, chunk -> Math.addExact(total, chunk.byteCount) }
                // Calls mutate and notifyState directly instead of publish, since the enclosing
                // runCatching already covers failures from both.
                notifyState(
                    stateStore.mutate(sessionId, Build.VERSION.SDK_INT) { current ->
                        current.copy(
                            version = current.version + 1L,
                            liveChunkCount = reconciled.size,
                            livePcmByteCount = liveBytes,
                            sampleRateHz = reconciled.lastOrNull()?.sampleRateHz ?: current.sampleRateHz,
                            channelCount = reconciled.lastOrNull()?.channelCount ?: current.channelCount,
                        )
                    },
                )
            }
        }
    }

    // Records a CONSENT_DENIED status. start also uses this for a non-OK result code or missing
    // consent data.
    fun consentDenied(session: CaptureSnapshot) {
        if (closed) return
        publish(session.sessionId) {
            it.copy(
                version = it.version + 1L,
                liveStatus = PlaybackLiveStatus.CONSENT_DENIED,
                liveReasonCode = "media_projection_consent_denied",
                captureEndedEpochMs = System.currentTimeMillis(),
            )
        }
    }

    // Returns true only once the capture loop has been handed to the executor. Every false return
    // except the busy checks publishes a status with a reason code.
    fun start(session: CaptureSnapshot, resultCode: Int, consentData: Intent?): Boolean {
        if (closed) return false
        // AudioPlaybackCaptureConfiguration needs API 29 (Q), so older devices are reported as
        // UNSUPPORTED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            publish(session.sessionId) {
                it.copy(
                    version = it.version + 1L,
                    liveStatus = PlaybackLiveStatus.UNSUPPORTED,
                    liveReasonCode = "audio_playback_capture_requires_android_10",
                    captureEndedEpochMs = System.currentTimeMillis(),
                )
            }
            return false
        }
        // Playback capture only runs alongside an active microphone recording; PAUSED or any other
        // phase is refused.
        if (session.phase != CapturePhase.RECORDING) {
            publish(session.sessionId) {
                it.copy(
                    version = it.version + 1L,
                    liveStatus = PlaybackLiveStatus.FAILED,
                    liveReasonCode = "mic_recording_not_active",
                    captureEndedEpochMs = System.currentTimeMillis(),
                )
            }
            return false
        }
        // getMediaProjection needs RESULT_OK and the consent Intent, and without them the request
        // counts as denied.
        if (resultCode != Activity.RESULT_OK || consentData == null) {
            consentDenied(session)
            return false
        }
        // Early busy check that refuses a second session before a projection is created; this
        // refusal publishes nothing.
        synchronized(lock) {
            if (activeSessionId != null) return false
        }
        val consentEpochMs = System.currentTimeMillis()
        // Any exception from getMediaProjection is turned into null and reported below as
        // POLICY_BLOCKED.
        val projection = runCatching {
            projectionManager.getMediaProjection(resultCode, consentData)
        }.getOrNull()
        if (projection == null) {
            publish(session.sessionId) {
                it.copy(
                    version = it.version + 1L,
                    liveStatus = PlaybackLiveStatus.POLICY_BLOCKED,
                    liveReasonCode = "media_projection_unavailable",
                    consentEpochMs = consentEpochMs,
                    captureEndedEpochMs = System.currentTimeMillis(),
                )
            }
            return false
        }
        // Handles the projection ending from outside. When requestedStopReason is already set,
        // this controller started the stop itself, so no ROUTE_LOST status is published here.
        val callback = object : MediaProjection.Callback() {
            override fun onStop() {
                val alreadyStopping = synchronized(lock) { requestedStopReason != null }
                if (alreadyStopping) return
                publish(session.sessionId) {
                    it.copy(
                        version = it.version + 1L,
                        liveStatus = PlaybackLiveStatus.ROUTE_LOST,
                        liveReasonCode = "media_projection_route_lost",
                        captureEndedEpochMs = System.currentTimeMillis(),
                    )
                }
                // Marks the stop as ROUTE_LOST, which also makes the capture loop's finally
                // publish ROUTE_LOST with the matching reason code.
                requestStopInternal(session.sessionId, PlaybackCaptureStopReason.ROUTE_LOST)
            }
        }
        // If registration fails, the projection has no owner, so it is stopped at once.
        runCatching { projection.registerCallback(callback, callbackHandler) }.onFailure {
            runCatching { projection.stop() }
            publish(session.sessionId) {
                it.copy(
                    version = it.version + 1L,
                    liveStatus = PlaybackLiveStatus.POLICY_BLOCKED,
                    liveReasonCode = "media_projection_callback_failed",
                    consentEpochMs = consentEpochMs,
                    captureEndedEpochMs = System.currentTimeMillis(),
                )
            }
            return false
        }
        // Re-checks under the lock because another start or close may have claimed the controller
        // since the early check; the losing call releases its own projection.
        synchronized(lock) {
            if (closed || activeSessionId != null) {
                runCatching { projection.unregisterCallback(callback) }
                runCatching { projection.stop() }
                return false
            }
            activeSessionId = session.sessionId
            activeProjection = projection
            activeProjectionCallback = callback
            requestedStopReason = null
        }
        // STARTING clears captureStartedEpochMs and captureEndedEpochMs. The loop sets the
        // start time once recording actually begins.
        publish(session.sessionId) {
            it.copy(
                version = it.version + 1L,
                liveStatus = PlaybackLiveStatus.STARTING,
                liveReasonCode = "audio_playback_capture_starting",
                consentEpochMs = consentEpochMs,
                captureStartedEpochMs = null,
                captureEndedEpochMs = null,
            )
        }
        // The executor rejects work after close has shut it down. releaseProjection then clears
        // the fields claimed above so a later start is not blocked.
        return try {
            captureExecutor.execute {
                captureLoop(session.sessionId, projection, callback, consentEpochMs)
            }
            true
        } catch (_: RejectedExecutionException) {
            releaseProjection(session.sessionId, projection, callback)
            publish(session.sessionId) {
                it.copy(
                    version = it.version + 1L,
                    liveStatus = PlaybackLiveStatus.FAILED,
                    liveReasonCode = "playback_capture_worker_unavailable",
                    captureEndedEpochMs = System.currentTimeMillis(),
                )
            }
            false
        }
    }

    // Exceptions from requireSessionId and stateStore.load propagate to the caller, while publish
    // itself never throws.
    @Throws(ErrnoException::class, IOException::class, JSONException::class)
    fun stop(sessionId: String, reason: PlaybackCaptureStopReason): Boolean {
        requireSessionId(sessionId)
        // False when this controller has no active capture for sessionId.
        val stopped = requestStopInternal(sessionId, reason)
        if (!stopped) {
            // With no live capture here, a stored snapshot that still claims an active projection
            // is marked STOPPED, so the persisted state does not keep reporting live capture.
            stateStore.load(sessionId)?.takeIf { it.projectionActive }?.let {
                publish(sessionId) { current ->
                    current.copy(
                        version = current.version + 1L,
                        liveStatus = PlaybackLiveStatus.STOPPED,
                        liveReasonCode = reason.reasonCode(),
                        captureEndedEpochMs = System.currentTimeMillis(),
                    )
                }
            }
        }
        return stopped
    }

    fun importAudioOnly(session: CaptureSnapshot, source: Uri): Boolean {
        if (closed || source.scheme != ContentResolverScheme.CONTENT ||
            session.phase !in setOf(CapturePhase.RECORDING, CapturePhase.PAUSED)
        ) {
            return false
        }
        publish(session.sessionId) {
            it.copy(
                version = it.version + 1L,
                importStatus = PlaybackImportStatus.IMPORTING,
                importReasonCode = "audio_only_import_in_progress",
            )
        }
        return try {
            importExecutor.execute {
                runCatching { importer.import(session.sessionId, source) }
                    .onSuccess { artifact ->
                        publish(session.sessionId) {
                            it.copy(
                                version = it.version + 1L,
                                importStatus = PlaybackImportStatus.IMPORTED,
                                importReasonCode = null,
                                importedArtifact = artifact,
                            )
                        }
                    }
                    .onFailure { error ->
                        val unsupported = error is AudioOnlyImportUnsupportedException ||
                            error is IllegalArgumentException
                        publish(session.sessionId) {
                            it.copy(
                                version = it.version + 1L,
                                importStatus = if (unsupported) {
                                    PlaybackImportStatus.UNSUPPORTED
                                } else {
                                    PlaybackImportStatus.FAILED
                                },
                                importReasonCode = if (unsupported) {
                                    "selected_media_audio_track_unsupported"
                                } else {
                                    "audio_only_import_failed"
                                },
                            )
                        }
                    }
            }
            true
        } catch (_: RejectedExecutionException) {
            publish(session.sessionId) {
                it.copy(
                    version = it.version + 1L,
                    importStatus = PlaybackImportStatus.FAILED,
                    importReasonCode = "audio_import_worker_unavailable",
                )
            }
            false
        }
    }

    // Setting closed first makes the capture loop exit at its next check. shutdown lets a running
    // loop finish its finally block, which releases resources and publishes the last status.
    // shutdownNow interrupts a running import and drops queued ones.
    override fun close() {
        if (closed) return
        closed = true
        activeSessionId?.let { requestStopInternal(it, PlaybackCaptureStopReason.SERVICE_DESTROYED) }
        captureExecutor.shutdown()
        importExecutor.shutdownNow()
    }

    // Runs on the capture executor for one session. A non-null endingReason makes the finally
    // publish STOPPED or ROUTE_LOST; catch branches that publish their own status leave it null.
    private fun captureLoop(
        sessionId: String,
        projection: MediaProjection,
        callback: MediaProjection.Callback,
        consentEpochMs: Long,
    ) {
        var record: AudioRecord? = null
        var endingReason: PlaybackCaptureStopReason? = null
        try {
            val reconciled = laneStore.reconcile(sessionId)
            // Numbering continues after the chunks already on disk. The cursor below turns the
            // largest end offset into frames: 2_500_000 µs × 48_000 / 1_000_000 gives 120_000
            // frames. multiplyExact throws on overflow, which lands in the generic catch.
            var sequence = laneStore.nextSequence(sessionId)
            // Resume the timeline after the last chunk already on disk.
            var cursorFrames = reconciled.maxOfOrNull { it.endOffsetUs }
                ?.let { Math.multiplyExact(it, SAMPLE_RATE_HZ.toLong()) / 1_000_000L }
                ?: 0L
            val minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE_HZ,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // getMinBufferSize returns a negative error code when the format is not supported, and
            // that is reported as a policy block.
            if (minBuffer <= 0) throw PlaybackCapturePolicyException()
            val format = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE_HZ)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build()
            // Only playback with media, game or unknown usage attributes is matched; audio played
            // with any other usage is not captured.
            val configuration = AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            val createdRecord = AudioRecord.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(maxOf(minBuffer * 4, TARGET_CHUNK_BYTES * 2))
                .setAudioPlaybackCaptureConfig(configuration)
                .build()
            // Assigned before the state check so the finally releases the record even when
            // initialization fails.
            record = createdRecord
            if (createdRecord.state != AudioRecord.STATE_INITIALIZED) {
                throw PlaybackCapturePolicyException()
            }
            // A stop may arrive while the record is being built, and requestStopInternal could not
            // stop it because activeRecord was still null. In that case the loop exits here and
            // the finally publishes the pending reason, or USER_STOPPED if the session was
            // cleared. Otherwise activeRecord is published so later stops can unblock read.
            val stillActive = synchronized(lock) {
                when {
                    activeSessionId != sessionId || requestedStopReason != null -> {
                        endingReason = requestedStopReason ?: PlaybackCaptureStopReason.USER_STOPPED
                        false
                    }
                    else -> {
                        activeRecord = createdRecord
                        true
                    }
                }
            }
            if (!stillActive) return
            createdRecord.startRecording()
            // startRecording can return without the record entering the recording state, and that
            // case is treated as a policy or route block.
            if (createdRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw PlaybackCapturePolicyException()
            }
            // The live counters start from the chunks already on disk, so the totals continue
            // across restarts.
            val initialLiveBytes = reconciled.fold(0L) { total, chunk -> Math.addExact(total, chunk.byteCount) }
            publish(sessionId) {
                it.copy(
                    version = it.version + 1L,
                    liveStatus = PlaybackLiveStatus.CAPTURING,
                    liveReasonCode = "eligible_playback_audio_waiting",
                    captureStartedEpochMs = System.currentTimeMillis(),
                    captureEndedEpochMs = null,
                    liveChunkCount = reconciled.size,
                    livePcmByteCount = initialLiveBytes,
                    sampleRateHz = SAMPLE_RATE_HZ,
                    channelCount = CHANNEL_COUNT,
                )
            }
            // The read buffer is at least 16 KiB, which is 8_192 frames or about 171 ms at 48 kHz
            // mono.
            val readBuffer = ByteArray(maxOf(minBuffer, READ_BUFFER_BYTES))
            val staging = ByteArrayOutputStream(TARGET_CHUNK_BYTES)
            var stagingHasAudio = false
            var stagingStartFrames = cursorFrames
            var lastEligibleElapsedMs = SystemClock.elapsedRealtime()
            var reportedNoEligible = false
            // Both exit conditions are checked before every read. requestStopInternal stops the
            // record, which makes a blocking read return so the stop reason is seen.
            while (!closed && synchronized(lock) { requestedStopReason == null }) {
                val read = createdRecord.read(readBuffer, 0, readBuffer.size, AudioRecord.READ_BLOCKING)
                if (read <= 0) {
                    // A zero read is retried. A negative error code ends the loop with the
                    // requested stop reason, or ROUTE_LOST if no stop was requested.
                    if (read == 0) continue
                    endingReason = synchronized(lock) { requestedStopReason } ?: PlaybackCaptureStopReason.ROUTE_LOST
                    break
                }
                // Drops a trailing odd byte so only whole 16-bit samples are staged; for example,
                // 16_383 bytes become 16_382.
                val usableBytes = read - read % 2
                if (usableBytes <= 0) continue
                // Any non-silent read marks the staged chunk worth keeping and restarts the
                // silence timer. If NO_ELIGIBLE_AUDIO had been reported, the status switches back
                // to CAPTURING.
                if (PlaybackPcmSignalPolicy.hasNonSilentPcm16(readBuffer, usableBytes)) {
                    stagingHasAudio = true
                    lastEligibleElapsedMs = SystemClock.elapsedRealtime()
                    if (reportedNoEligible) {
                        reportedNoEligible = false
                        publish(sessionId) {
                            it.copy(
                                version = it.version + 1L,
                                liveStatus = PlaybackLiveStatus.CAPTURING,
                                liveReasonCode = "eligible_playback_audio_capturing",
                            )
                        }
                    }
                }
                staging.write(readBuffer, 0, usableBytes)
                // Mono 16-bit means two bytes per frame, so 16_384 bytes advance the cursor by
                // 8_192 frames.
                cursorFrames = Math.addExact(cursorFrames, usableBytes.toLong() / 2L)
                // Chunks can exceed the target: six full 16_384-byte reads give 98_304 bytes,
                // which is the first size at or above 96_000.
                if (staging.size() >= TARGET_CHUNK_BYTES) {
                    // Only chunks that contained non-silent audio are committed.
                    if (stagingHasAudio) {
                        val bytes = staging.toByteArray()
                        // Converts the chunk's first frame to microseconds; for example, 120_000
                        // frames × 1_000_000 / 48_000 gives 2_500_000 µs.
                        val offsetUs = stagingStartFrames
                            .times(1_000_000L)
                            .div(SAMPLE_RATE_HZ.toLong())
                        // sequence only increases for committed chunks, so dropped silent chunks
                        // leave no gaps in the numbering.
                        val provenance = laneStore.commit(
                            sessionId = sessionId,
                            sequence = sequence++,
                            pcm = bytes,
                            length = bytes.size,
                            startOffsetUs = offsetUs,
                            wallClockEpochMs = System.currentTimeMillis(),
                            sampleRateHz = SAMPLE_RATE_HZ,
                            channelCount = CHANNEL_COUNT,
                            consentEpochMs = consentEpochMs,
                        )
                        publishCommitted(sessionId, provenance)
                    }
                    // Silent chunks are discarded, but cursorFrames has already advanced past
                    // them, so the next chunk's offset keeps its true position on the timeline.
                    staging.reset()
                    stagingHasAudio = false
                    stagingStartFrames = cursorFrames
                }
                // Silence is measured from the last non-silent read and reported once, until audio
                // returns.
                val silentForMs = SystemClock.elapsedRealtime() - lastEligibleElapsedMs
                if (!reportedNoEligible &&
                    PlaybackPcmSignalPolicy.shouldReportNoEligibleAudio(silentForMs)
                ) {
                    reportedNoEligible = true
                    publish(sessionId) {
                        it.copy(
                            version = it.version + 1L,
                            liveStatus = PlaybackLiveStatus.NO_ELIGIBLE_AUDIO,
                            liveReasonCode = "no_eligible_playback_audio",
                        )
                    }
                }
            }
            // Flush the trailing partial chunk.
            if (stagingHasAudio && staging.size() > 0) {
                // Also runs after a stop or a read error, and reuses the current sequence because
                // no later commit follows.
                val bytes = staging.toByteArray()
                val provenance = laneStore.commit(
                    sessionId = sessionId,
                    sequence = sequence,
                    pcm = bytes,
                    length = bytes.size - bytes.size % 2,
                    startOffsetUs = stagingStartFrames.times(1_000_000L).div(SAMPLE_RATE_HZ.toLong()),
                    wallClockEpochMs = System.currentTimeMillis(),
                    sampleRateHz = SAMPLE_RATE_HZ,
                    channelCount = CHANNEL_COUNT,
                    consentEpochMs = consentEpochMs,
                )
                publishCommitted(sessionId, provenance)
            }
            // A loop that exits only because closed was set, with no stop reason, counts as
            // USER_STOPPED.
            endingReason = endingReason ?: synchronized(lock) { requestedStopReason }
                ?: PlaybackCaptureStopReason.USER_STOPPED
        } catch (_: PlaybackCapturePolicyException) {
            // Raised for a bad minimum buffer size, an uninitialized record, or a record that did
            // not start recording.
            publish(sessionId) {
                it.copy(
                    version = it.version + 1L,
                    liveStatus = PlaybackLiveStatus.POLICY_BLOCKED,
                    liveReasonCode = "playback_capture_policy_or_route_blocked",
                    captureEndedEpochMs = System.currentTimeMillis(),
                )
            }
        } catch (_: SecurityException) {
            // Building or starting a playback-capture record can throw SecurityException, which is
            // reported separately from other policy blocks.
            publish(sessionId) {
                it.copy(
                    version = it.version + 1L,
                    liveStatus = PlaybackLiveStatus.POLICY_BLOCKED,
                    liveReasonCode = "playback_capture_security_blocked",
                    captureEndedEpochMs = System.currentTimeMillis(),
                )
            }
        } catch (_: UnsupportedOperationException) {
            publish(sessionId) {
                it.copy(
                    version = it.version + 1L,
                    liveStatus = PlaybackLiveStatus.UNSUPPORTED,
                    liveReasonCode = "audio_playback_capture_unsupported",
                    captureEndedEpochMs = System.currentTimeMillis(),
                )
            }
        } catch (_: Exception) {
            // A failure while a stop is in progress is reported as that stop instead of FAILED.
            val requested = synchronized(lock) { requestedStopReason }
            if (requested != null) {
                endingReason = requested
            } else {
                publish(sessionId) {
                    it.copy(
                        version = it.version + 1L,
                        liveStatus = PlaybackLiveStatus.FAILED,
                        liveReasonCode = "playback_capture_failed",
                        captureEndedEpochMs = System.currentTimeMillis(),
                    )
                }
            }
        } finally {
            // Always releases the record and projection. releaseProjection also clears the shared
            // fields so a new start can claim the controller.
            runCatching { record?.stop() }
            runCatching { record?.release() }
            releaseProjection(sessionId, projection, callback)
            // Catch branches that already published a status leave endingReason null, so no second
            // status is written.
            endingReason?.let { reason ->
                publish(sessionId) {
                    it.copy(
                        version = it.version + 1L,
                        liveStatus = if (reason == PlaybackCaptureStopReason.ROUTE_LOST) {
                            PlaybackLiveStatus.ROUTE_LOST
                        } else {
                            PlaybackLiveStatus.STOPPED
                        },
                        liveReasonCode = reason.reasonCode(),
                        captureEndedEpochMs = System.currentTimeMillis(),
                    )
                }
            }
        }
    }

    // Adds one chunk to the live counters. An addExact overflow is absorbed inside publish, which
    // drops that update.
    private fun publishCommitted(sessionId: String, provenance: PlaybackPcmChunkProvenance) {
        publish(sessionId) { current ->
            current.copy(
                version = current.version + 1L,
                liveChunkCount = Math.addExact(current.liveChunkCount, 1),
                livePcmByteCount = Math.addExact(current.livePcmByteCount, provenance.byteCount),
                sampleRateHz = provenance.sampleRateHz,
                channelCount = provenance.channelCount,
            )
        }
    }

    // Returns false when sessionId is not the active session. Stopping the record outside the lock
    // unblocks the loop's read, and unregistering the callback before stopping the projection
    // keeps this stop from coming back through onStop.
    private fun requestStopInternal(
        sessionId: String,
        reason: PlaybackCaptureStopReason,
    ): Boolean {
        val resources = synchronized(lock) {
            if (activeSessionId != sessionId) return false
            // Keeps the first stop reason, so a later close or stop cannot overwrite it.
            if (requestedStopReason == null) requestedStopReason = reason
            Triple(activeRecord, activeProjection, activeProjectionCallback)
        }
        runCatching { resources.first?.stop() }
        if (resources.second != null && resources.third != null) {
            runCatching { resources.second!!.unregisterCallback(resources.third!!) }
            runCatching { resources.second!!.stop() }
        }
        return true
    }

    // Clears the shared fields only if the session still owns them, then unregisters and stops the
    // projection. Failures from repeating these steps after requestStopInternal are ignored.
    private fun releaseProjection(
        sessionId: String,
        projection: MediaProjection,
        callback: MediaProjection.Callback,
    ) {
        synchronized(lock) {
            if (activeSessionId == sessionId) {
                activeProjection = null
                activeProjectionCallback = null
                activeRecord = null
                activeSessionId = null
                requestedStopReason = null
            }
        }
        runCatching { projection.unregisterCallback(callback) }
        runCatching { projection.stop() }
    }

    // Mutates the stored snapshot and notifies the listener on the calling thread, which can be
    // the caller's, the main, the capture or the import thread. Any failure is swallowed and null
    // is returned.
    private fun publish(
        sessionId: String,
        transform: (OnlineMeetingAudioSnapshot) -> OnlineMeetingAudioSnapshot,
    ): OnlineMeetingAudioSnapshot? = runCatching {
        stateStore.mutate(sessionId, Build.VERSION.SDK_INT, transform).also(::notifyState)
    }.getOrNull()

    // Exceptions thrown by the listener are swallowed so they cannot break capture or import.
    private fun notifyState(snapshot: OnlineMeetingAudioSnapshot) {
        runCatching { onStateChanged(snapshot) }
    }

    // Maps each stop reason to the reason code that is persisted with STOPPED or ROUTE_LOST.
    private fun PlaybackCaptureStopReason.reasonCode(): String = when (this) {
        PlaybackCaptureStopReason.USER_STOPPED -> "playback_capture_user_stopped"
        PlaybackCaptureStopReason.MEETING_STOPPED -> "meeting_stopped"
        PlaybackCaptureStopReason.RECORDING_PAUSED -> "mic_recording_paused"
        PlaybackCaptureStopReason.ROUTE_LOST -> "playback_capture_route_lost"
        PlaybackCaptureStopReason.SERVICE_DESTROYED -> "capture_service_destroyed"
    }

    private object ContentResolverScheme {
        const val CONTENT = "content"
    }

    // Private marker type that lets the loop's catch tell policy or route refusals apart from any
    // other IllegalStateException.
    private class PlaybackCapturePolicyException : IllegalStateException()

    companion object {
        /**
         * One fixed format is used both to configure the record and as the metadata of every
         * committed chunk.
         */
        const val SAMPLE_RATE_HZ = 48_000
        const val CHANNEL_COUNT = 1
        const val BYTES_PER_FRAME = 2
        /**
         * Used as a minimum only; the read buffer grows to the record's minimum buffer size when
         * that is larger.
         */
        const val READ_BUFFER_BYTES = 16 * 1024
        // One second of mono 16-bit PCM.
        const val TARGET_CHUNK_BYTES = SAMPLE_RATE_HZ * CHANNEL_COUNT * BYTES_PER_FRAME
    }
}
