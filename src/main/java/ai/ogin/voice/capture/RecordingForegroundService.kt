/*
 * The foreground service that the main screen sends every recording command to. Commands run one
 * at a time on a command thread; a recording runs on its own capture thread, which reads the opened
 * input, applies gain and app-side mute through Pcm16Processor, commits about one second of PCM at
 * a time through DurableCaptureFiles and offers each committed chunk to the live transcription,
 * whose transcripts feed the live assistant, whose translations feed voice interpretation. Stop
 * and recovery finalise the durable chunks into the original WAV and the handoff package. Every
 * change is told to the screen by a broadcast limited to this app's package, and the notification
 * follows the capture phase.
 */
package ai.ogin.voice.capture

import ai.ogin.voice.R
import ai.ogin.voice.identity.AtomicLocalIdentityStore
import ai.ogin.voice.interpretation.VoiceInterpretationCoordinator
import ai.ogin.voice.live.AndroidOnDeviceLiveAsrProvider
import ai.ogin.voice.live.LiveTranscriptionCoordinator
import ai.ogin.voice.liveinsights.LiveAssistantCoordinator
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioCaptureController
import ai.ogin.voice.onlineaudio.PlaybackCaptureStopReason
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioRecord
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class RecordingForegroundService : Service() {
    private lateinit var store: AtomicCaptureStore
    private lateinit var captureFiles: DurableCaptureFiles
    // Commands run strictly in arrival order; the capture loop has a thread of its own.
    private val commandExecutor = Executors.newSingleThreadExecutor()
    private val captureExecutor = Executors.newSingleThreadExecutor()
    @Volatile private var activeRun: CaptureRun? = null
    @Volatile private var latestStartId = 0

    private val voiceInterpretationLazy = lazy {
        VoiceInterpretationCoordinator(applicationContext, onStateChanged = { broadcastLive(it.sessionId) })
    }
    private val liveAssistantLazy = lazy {
        LiveAssistantCoordinator(applicationContext, onStateChanged = {
            voiceInterpretationLazy.value.tryOffer(it)
            broadcastLive(it.sessionId)
        })
    }
    private val liveTranscriptionLazy = lazy {
        LiveTranscriptionCoordinator(
            applicationContext,
            AndroidOnDeviceLiveAsrProvider(applicationContext),
            onStateChanged = { broadcastLive(it.sessionId) },
            onTranscriptChanged = { liveAssistantLazy.value.tryOffer(it) },
        )
    }
    private val onlineAudioLazy = lazy {
        OnlineMeetingAudioCaptureController(applicationContext) { snapshot ->
            broadcast(ACTION_ONLINE_MEETING_AUDIO_CHANGED) { putExtra(EXTRA_SESSION_ID, snapshot.sessionId) }
        }
    }

    /** One opened input and the capture loop's requests; the loop alone writes the store while it runs. */
    private class CaptureRun(
        val opened: OpenedAudioInput,
        private val route: AudioRouteLease,
        private val controller: AudioRouteController,
    ) {
        @Volatile var endRequested = false
        @Volatile var pauseRequested = false
        @Volatile var finalizeRequested = false
        val pendingMuteToggles = AtomicInteger()
        val finished = CountDownLatch(1)

        fun release() {
            runCatching { if (opened.record.recordingState == AudioRecord.RECORDSTATE_RECORDING) opened.record.stop() }
            runCatching { opened.release() }
            route.close()
            controller.close()
        }
    }

    override fun onCreate() {
        super.onCreate()
        store = AtomicCaptureStore(this)
        captureFiles = DurableCaptureFiles(store)
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.recording_channel_name), NotificationManager.IMPORTANCE_LOW)
        channel.description = getString(R.string.recording_channel_description)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStartId = startId
        val action = intent?.action
        if (action == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Commands sent through startForegroundService must reach the foreground at once.
        if (action in FOREGROUND_ACTIONS) enterForeground(runCatching { store.loadCurrent() }.getOrNull(), mediaProjection = action == ACTION_ONLINE_MEETING_AUDIO_CONSENT)
        commandExecutor.execute {
            try {
                handle(action, intent)
            } catch (error: Exception) {
                broadcastState()
            }
            settleForeground()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // A recording still running is paused, and its buffered PCM committed, before the service goes.
        activeRun?.let {
            it.pauseRequested = true
            it.endRequested = true
            it.finished.await(CAPTURE_LOOP_END_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        }
        commandExecutor.shutdown()
        captureExecutor.shutdown()
        listOf(liveTranscriptionLazy, liveAssistantLazy, voiceInterpretationLazy, onlineAudioLazy)
            .filter { it.isInitialized() }
            .forEach { runCatching { it.value.close() } }
        super.onDestroy()
    }

    private fun handle(action: String, intent: Intent) {
        when (action) {
            ACTION_START_RECORDING -> startRecording(intent)
            ACTION_PAUSE_RECORDING -> pauseRecording()
            ACTION_RESUME_RECORDING -> resumeRecording(intent)
            ACTION_STOP_RECORDING -> stopRecording()
            ACTION_RECOVER_RECORDING -> recoverRecording(intent)
            ACTION_FINALIZE_RECOVERY_RECORDING -> finalizeRecovery()
            ACTION_TOGGLE_SOFTWARE_MUTE -> toggleSoftwareMute()
            ACTION_STOP_ONLINE_MEETING_AUDIO ->
                store.loadCurrent()?.let { onlineAudioLazy.value.stop(it.sessionId, PlaybackCaptureStopReason.USER_STOPPED) }
            ACTION_REFRESH_VOICE_INTERPRETATION -> voiceInterpretationLazy.value.refreshPreferences()
            ACTION_ONLINE_MEETING_AUDIO_CONSENT -> currentSession(intent)?.let {
                onlineAudioLazy.value.start(it, intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent.parcelable(EXTRA_CONSENT_DATA))
            }
            ACTION_ONLINE_MEETING_AUDIO_CONSENT_DENIED -> currentSession(intent)?.let { onlineAudioLazy.value.consentDenied(it) }
            ACTION_IMPORT_ONLINE_MEETING_AUDIO -> currentSession(intent)?.let { session ->
                intent.parcelable<Uri>(EXTRA_IMPORT_URI)?.let { onlineAudioLazy.value.importAudioOnly(session, it) }
            }
        }
    }

    /** The current capture, only when it is the session the screen named. */
    private fun currentSession(intent: Intent): CaptureSnapshot? =
        store.loadCurrent()?.takeIf { it.sessionId == intent.getStringExtra(EXTRA_SESSION_ID) }

    private fun startRecording(intent: Intent) {
        if (store.loadCurrent()?.phase in BUSY_PHASES) return
        val preferences = CapturePreferences.fromWire(
            intent.getIntExtra(EXTRA_CHANNEL_COUNT, 0),
            intent.getIntExtra(EXTRA_DIGITAL_GAIN_DB, 0),
            intent.getBooleanExtra(EXTRA_NOISE_SUPPRESSION_REQUESTED, false),
        )
        // New captures are bound to the local identity's workspace; without one they stay local-mobile.
        val workspaceId = runCatching { AtomicLocalIdentityStore(applicationContext).loadOrCreate().workspaceId }
            .getOrDefault("local-mobile")
        store.createNew(workspaceId = workspaceId)
        val preparing = store.update { current ->
            current.withAdvancedVersion(System.currentTimeMillis()).copy(
                phase = CapturePhase.PREPARING,
                requestedChannelMode = (preferences?.channelMode ?: CaptureChannelMode.AUTO).name.lowercase(Locale.ROOT),
                requestedChannelCount = preferences?.channelMode?.channelCount,
                digitalGainDb = preferences?.digitalGainDb ?: 0,
                noiseSuppressionRequested = preferences?.noiseSuppressionRequested ?: false,
            )
        }
        broadcastState()
        val fingerprint = intent.getStringExtra(EXTRA_INPUT_STABLE_FINGERPRINT)
        val run = try {
            if (preferences == null) throw SafeCaptureException(CaptureFailureReason.SETTINGS_INVALID)
            openInput(intent.getIntExtra(EXTRA_INPUT_ID, -1), fingerprint, preferences.channelMode.channelCount, preferences.noiseSuppressionRequested)
        } catch (error: Exception) {
            val reason = failureReason(error)
            store.update { it.withAdvancedVersion(System.currentTimeMillis()).copy(phase = CapturePhase.ERROR, errorCode = reason.wireCode, userMessage = reason.userMessage) }
            broadcastState(reason.userMessage)
            return
        }
        val now = System.currentTimeMillis()
        val descriptor = run.opened.descriptor
        val recording = store.update(preparing.version) { current ->
            current.withAdvancedVersion(now).copy(
                phase = CapturePhase.RECORDING,
                startedAtEpochMs = now,
                activeStartedElapsedMs = SystemClock.elapsedRealtime(),
                deviceId = descriptor.id,
                deviceFingerprint = descriptor.stableFingerprint,
                deviceDisplayName = descriptor.displayName,
                deviceTransport = descriptor.transportLabel,
                sampleRateHz = run.opened.sampleRateHz,
                channelCount = run.opened.channelCount,
                audioSource = run.opened.audioSource,
                noiseSuppressionApplied = run.opened.noiseSuppressionApplied,
                noiseSuppressionStatus = run.opened.noiseSuppressionStatus,
            )
        }
        runCatching { SuccessfulInputStore(applicationContext).save(descriptor.stableFingerprint) }
        launch(run, recording)
    }

    private fun pauseRecording() {
        val current = store.loadCurrent() ?: return
        val run = activeRun
        if (current.phase != CapturePhase.RECORDING || run == null || run.endRequested) return
        run.pauseRequested = true
        run.endRequested = true
        if (onlineAudioLazy.isInitialized()) onlineAudioLazy.value.stop(current.sessionId, PlaybackCaptureStopReason.RECORDING_PAUSED)
    }

    private fun resumeRecording(intent: Intent) {
        awaitCaptureLoop()
        val current = store.loadCurrent() ?: return
        if (current.phase != CapturePhase.PAUSED) return
        continueRecording(current, intent)
    }

    private fun stopRecording() {
        val current = store.loadCurrent() ?: return
        val run = activeRun
        when (CaptureStopPolicy.plan(current.phase, run != null)) {
            StopRequestPlan.SIGNAL_ACTIVE_CAPTURE -> {
                requireNotNull(run).finalizeRequested = true
                run.endRequested = true
            }
            StopRequestPlan.FINALIZE_PAUSED_CAPTURE -> {
                awaitCaptureLoop()
                val finalizing = store.update {
                    it.withAdvancedVersion(System.currentTimeMillis()).copy(phase = CapturePhase.FINALIZING, errorCode = null, userMessage = null)
                }
                broadcastState()
                finishSession(finalizing)
            }
            StopRequestPlan.IGNORE -> return
        }
        if (onlineAudioLazy.isInitialized()) onlineAudioLazy.value.stop(current.sessionId, PlaybackCaptureStopReason.MEETING_STOPPED)
    }

    private fun recoverRecording(intent: Intent) {
        val reconciled = reconciledForRecovery() ?: return
        onlineAudioLazy.value.recoverInterrupted(reconciled.sessionId)
        // A capture interrupted while finalising already had its stop; it is finalised instead.
        if (reconciled.recoverableFrom == CapturePhase.FINALIZING) {
            finalizeRecovery()
            return
        }
        continueRecording(reconciled, intent)
    }

    private fun finalizeRecovery() {
        val reconciled = reconciledForRecovery() ?: return
        val finalizing = store.update(reconciled.version) {
            it.withAdvancedVersion(System.currentTimeMillis()).copy(
                phase = CapturePhase.FINALIZING,
                recoverableFrom = null,
                errorCode = null,
                userMessage = null,
            )
        }
        broadcastState()
        finishSession(finalizing)
    }

    /**
     * Brings an interrupted capture in line with its durable chunks, or returns null when there is
     * none or its chunks can't be verified (then nothing is deleted and the screen is told).
     */
    private fun reconciledForRecovery(): CaptureSnapshot? {
        val current = store.loadCurrent() ?: return null
        if (current.phase != CapturePhase.RECOVERY_NEEDED || activeRun != null) return null
        val chunks = try {
            captureFiles.reconcile(current)
        } catch (error: Exception) {
            val reason = CaptureFailureReason.RECOVERY_FAILED
            store.update(current.version) { it.withAdvancedVersion(System.currentTimeMillis()).copy(errorCode = reason.wireCode, userMessage = reason.userMessage) }
            broadcastState(reason.userMessage)
            return null
        }
        return store.update(current.version) {
            it.withAdvancedVersion(System.currentTimeMillis()).copy(
                nextSequence = chunks.nextSequence,
                totalPcmBytes = chunks.totalBytes,
                accumulatedDurationMs = chunks.durationMs,
                softwareMuteIntervals = chunks.softwareMuteIntervals,
                clipGuardActivationCount = chunks.clipGuardActivationCount,
            )
        }
    }

    /** Reopens the capture's own input and goes on recording, from PAUSED or RECOVERY_NEEDED. */
    private fun continueRecording(current: CaptureSnapshot, intent: Intent) {
        val run = try {
            val fingerprint = intent.getStringExtra(EXTRA_INPUT_STABLE_FINGERPRINT)
                ?.takeIf { it == current.deviceFingerprint }
            openInput(intent.getIntExtra(EXTRA_INPUT_ID, -1), fingerprint, current.channelCount, current.noiseSuppressionRequested).also { run ->
                val opened = run.opened
                val sameProcessing = ResumeProcessingPolicy.matches(
                    current.audioSource,
                    opened.audioSource,
                    current.noiseSuppressionRequested,
                    opened.noiseSuppressionRequested,
                    current.noiseSuppressionApplied,
                    opened.noiseSuppressionApplied,
                    current.noiseSuppressionStatus,
                    opened.noiseSuppressionStatus,
                )
                if (opened.sampleRateHz != current.sampleRateHz || opened.channelCount != current.channelCount || !sameProcessing) {
                    run.release()
                    throw SafeCaptureException(CaptureFailureReason.INPUT_CHANGED)
                }
            }
        } catch (error: Exception) {
            val reason = failureReason(error)
            store.update(current.version) { it.withAdvancedVersion(System.currentTimeMillis()).copy(errorCode = reason.wireCode, userMessage = reason.userMessage) }
            broadcastState(reason.userMessage)
            return
        }
        val recording = store.update(current.version) {
            it.withAdvancedVersion(System.currentTimeMillis()).copy(
                phase = CapturePhase.RECORDING,
                recoverableFrom = null,
                activeStartedElapsedMs = SystemClock.elapsedRealtime(),
                deviceId = run.opened.descriptor.id,
                errorCode = null,
                userMessage = null,
                // A mute left on continues where the saved PCM ends, which reopens its last interval.
                softwareMuteIntervals = if (it.softwareMuteEnabled) {
                    SoftwareMuteTimeline.begin(it.softwareMuteIntervals, it.persistedPcmEndOffsetUs())
                } else {
                    it.softwareMuteIntervals
                },
            )
        }
        launch(run, recording)
    }

    private fun toggleSoftwareMute() {
        val current = store.loadCurrent() ?: return
        val run = activeRun
        when {
            // While recording, the loop toggles between two reads so the mute starts at a PCM boundary.
            current.phase == CapturePhase.RECORDING && run != null && !run.endRequested ->
                run.pendingMuteToggles.incrementAndGet()
            // While paused no PCM flows: only the flag changes, and resuming opens the interval.
            current.phase == CapturePhase.PAUSED -> {
                val next = store.update(current.version) {
                    it.withAdvancedVersion(System.currentTimeMillis()).copy(softwareMuteEnabled = !it.softwareMuteEnabled)
                }
                broadcastState()
                broadcastLevel(0, 0, false, next.softwareMuteEnabled)
            }
        }
    }

    private fun openInput(inputId: Int, fingerprint: String?, channelCount: Int?, noiseSuppressionRequested: Boolean): CaptureRun {
        // The input is looked up again and must still carry the fingerprint the screen chose.
        val device = AudioInputCatalog(applicationContext).find(inputId)
            ?.takeIf { it.second.stableFingerprint == fingerprint }
            ?.first
            ?: throw SafeCaptureException(CaptureFailureReason.INPUT_CHANGED)
        val controller = AudioRouteController(applicationContext)
        var route: AudioRouteLease? = null
        try {
            route = controller.acquireForInput(device)
            if (!route.isActive) throw SafeCaptureException(CaptureFailureReason.INPUT_ROUTE_MISMATCH)
            val opened = AudioCaptureEngine(applicationContext).open(inputId, channelCount, noiseSuppressionRequested)
            return CaptureRun(opened, route, controller)
        } catch (error: Exception) {
            route?.close()
            controller.close()
            throw error
        }
    }

    private fun failureReason(error: Exception): CaptureFailureReason = when (error) {
        is SafeCaptureException -> error.reason
        is AudioRouteException -> CaptureFailureReason.INPUT_ROUTE_MISMATCH
        else -> CaptureFailureReason.INPUT_OPEN_FAILED
    }

    private fun launch(run: CaptureRun, recording: CaptureSnapshot) {
        activeRun = run
        broadcastState()
        enterForeground(recording, mediaProjection = false)
        captureExecutor.execute { captureLoop(run, recording) }
    }

    private fun awaitCaptureLoop() {
        activeRun?.finished?.await(CAPTURE_LOOP_END_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    private fun captureLoop(run: CaptureRun, recording: CaptureSnapshot) {
        val opened = run.opened
        // Whole frames only, so every read ends on a frame boundary.
        val buffer = ByteArray(opened.readBufferBytes - opened.readBufferBytes % opened.bytesPerFrame)
        val chunkTargetBytes = opened.sampleRateHz * opened.bytesPerFrame
        val staging = ByteArrayOutputStream(chunkTargetBytes + buffer.size)
        var snapshot = recording
        var stagedClipGuards = 0L
        var levels = 0 to 0
        var lastHeartbeatElapsedMs = SystemClock.elapsedRealtime()
        var failure: CaptureFailureReason? = null
        try {
            while (!run.endRequested) {
                // Two toggles before the next read cancel out.
                if (run.pendingMuteToggles.getAndSet(0) % 2 == 1) {
                    snapshot = toggleMuteWhileRecording(snapshot, staging.size(), opened)
                }
                val read = try {
                    opened.record.read(buffer, 0, buffer.size)
                } catch (_: RuntimeException) {
                    null
                }
                val action = if (read == null) {
                    CaptureReadPolicy.onException(run.endRequested)
                } else {
                    CaptureReadPolicy.classify(read, run.endRequested)
                }
                when (action) {
                    CaptureReadAction.ACCEPT -> {
                        val length = requireNotNull(read) - read % opened.bytesPerFrame
                        if (length == 0) continue
                        levels = AudioCaptureEngine.calculateLevels(buffer, length, opened.channelCount)
                        val processed = Pcm16Processor.processInPlace(buffer, length, snapshot.digitalGainDb, snapshot.softwareMuteEnabled)
                        if (processed.clipGuardEngaged) stagedClipGuards += 1
                        staging.write(buffer, 0, length)
                        broadcastLevel(levels.first, levels.second, processed.clipGuardEngaged, snapshot.softwareMuteEnabled)
                        if (staging.size() >= chunkTargetBytes) {
                            snapshot = commitStaged(snapshot, staging, stagedClipGuards, levels)
                            stagedClipGuards = 0
                            lastHeartbeatElapsedMs = SystemClock.elapsedRealtime()
                        }
                    }
                    CaptureReadAction.RETRY_NO_DATA -> {
                        // No PCM for a while must not look like a dead process to the stale check.
                        if (SystemClock.elapsedRealtime() - lastHeartbeatElapsedMs >= HEARTBEAT_INTERVAL_MS) {
                            snapshot = store.heartbeat() ?: snapshot
                            lastHeartbeatElapsedMs = SystemClock.elapsedRealtime()
                        }
                        Thread.sleep(NO_DATA_RETRY_DELAY_MS)
                    }
                    CaptureReadAction.FINISH_REQUESTED -> break
                    CaptureReadAction.FAIL -> {
                        failure = if (read == AudioRecord.ERROR_DEAD_OBJECT) {
                            CaptureFailureReason.DEVICE_DISCONNECTED
                        } else {
                            CaptureFailureReason.CAPTURE_READ_FAILED
                        }
                        break
                    }
                }
            }
            if (staging.size() > 0) snapshot = commitStaged(snapshot, staging, stagedClipGuards, levels)
        } catch (error: Exception) {
            failure = failure ?: CaptureFailureReason.CAPTURE_READ_FAILED
        } finally {
            run.release()
        }
        val ended = runCatching {
            store.update { current ->
                val base = current.withClosedSoftwareMuteInterval().withAdvancedVersion(System.currentTimeMillis()).copy(
                    accumulatedDurationMs = current.elapsedMs(SystemClock.elapsedRealtime()),
                    activeStartedElapsedMs = null,
                    leftLevelPercent = 0,
                    rightLevelPercent = 0,
                )
                val reason = failure
                when {
                    reason != null -> base.copy(
                        phase = CapturePhase.RECOVERY_NEEDED,
                        recoverableFrom = CapturePhase.RECORDING,
                        errorCode = reason.wireCode,
                        userMessage = reason.userMessage,
                    )
                    run.finalizeRequested -> base.copy(phase = CapturePhase.FINALIZING)
                    else -> base.copy(phase = CapturePhase.PAUSED)
                }
            }
        }.getOrNull()
        activeRun = null
        try {
            broadcastState(ended?.userMessage)
            if (ended?.phase == CapturePhase.FINALIZING) finishSession(ended)
            settleForeground()
        } finally {
            run.finished.countDown()
        }
    }

    private fun toggleMuteWhileRecording(snapshot: CaptureSnapshot, bufferedBytes: Int, opened: OpenedAudioInput): CaptureSnapshot {
        val offsetUs = CaptureOffset.fromPcmBytes(snapshot.totalPcmBytes, bufferedBytes, opened.bytesPerFrame, opened.sampleRateHz)
        return runCatching {
            store.update(snapshot.version) {
                it.withAdvancedVersion(System.currentTimeMillis()).copy(
                    softwareMuteEnabled = !it.softwareMuteEnabled,
                    softwareMuteIntervals = if (it.softwareMuteEnabled) {
                        SoftwareMuteTimeline.end(it.softwareMuteIntervals, offsetUs)
                    } else {
                        SoftwareMuteTimeline.begin(it.softwareMuteIntervals, offsetUs)
                    },
                )
            }
        }.getOrDefault(snapshot).also { next ->
            broadcastState()
            broadcastLevel(0, 0, false, next.softwareMuteEnabled)
        }
    }

    private fun commitStaged(
        snapshot: CaptureSnapshot,
        staging: ByteArrayOutputStream,
        clipGuards: Long,
        levels: Pair<Int, Int>,
    ): CaptureSnapshot {
        val bytes = staging.toByteArray()
        staging.reset()
        val now = System.currentTimeMillis()
        val record = captureFiles.commit(snapshot, bytes, now, clipGuards)
        val next = store.update(snapshot.version) {
            it.withAdvancedVersion(now).copy(
                nextSequence = record.sequence + 1,
                totalPcmBytes = Math.addExact(it.totalPcmBytes, record.byteCount),
                clipGuardActivationCount = Math.addExact(it.clipGuardActivationCount, clipGuards),
                leftLevelPercent = levels.first,
                rightLevelPercent = levels.second,
            )
        }
        liveTranscriptionLazy.value.tryOffer(next, record)
        return next
    }

    /** Finalises a FINALIZING capture into the original WAV and the handoff package, or ERROR. */
    private fun finishSession(finalizing: CaptureSnapshot) {
        stopLive(finalizing.sessionId)
        val done = try {
            val artifacts = captureFiles.finalize(finalizing)
            val handoff = HandoffPackageBuilder(applicationContext, store, captureFiles).build(finalizing, artifacts)
            val now = System.currentTimeMillis()
            store.update(finalizing.version) {
                it.withAdvancedVersion(now).copy(
                    phase = CapturePhase.COMPLETE,
                    originalAudioSha256 = artifacts.originalSha256,
                    chunkManifestSha256 = artifacts.chunkManifestSha256,
                    handoffPackagePath = handoff.absolutePath,
                    handoffPackageSha256 = DurableCaptureFiles.sha256(handoff),
                    handoffPackageByteCount = handoff.length(),
                    handoffQueuedAtEpochMs = now,
                )
            }
        } catch (error: Exception) {
            val reason = CaptureFailureReason.FINALIZE_FAILED
            store.update {
                it.withAdvancedVersion(System.currentTimeMillis()).copy(phase = CapturePhase.ERROR, errorCode = reason.wireCode, userMessage = reason.userMessage)
            }
        }
        broadcastState(done.userMessage)
    }

    private fun stopLive(sessionId: String) {
        if (liveTranscriptionLazy.isInitialized()) liveTranscriptionLazy.value.stopSession(sessionId)
        if (liveAssistantLazy.isInitialized()) liveAssistantLazy.value.stopSession(sessionId)
        if (voiceInterpretationLazy.isInitialized()) voiceInterpretationLazy.value.stopSession(sessionId)
    }

    /** Keeps the notification in step with the phase, and leaves the foreground once nothing is in progress. */
    private fun settleForeground() {
        val current = runCatching { store.loadCurrent() }.getOrNull()
        if (activeRun != null || current?.phase in BUSY_PHASES - CapturePhase.RECOVERY_NEEDED) {
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(current))
            return
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(latestStartId)
    }

    private fun enterForeground(snapshot: CaptureSnapshot?, mediaProjection: Boolean) {
        val notification = notification(snapshot)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val projection = if (mediaProjection) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or projection)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        }
    }

    private fun notification(snapshot: CaptureSnapshot?): Notification {
        val paused = snapshot?.phase == CapturePhase.PAUSED
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_product_notification)
            .setContentTitle(getString(if (paused) R.string.recording_notification_paused else R.string.recording_notification_title))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE))
        }
        when (snapshot?.phase) {
            CapturePhase.RECORDING -> builder.addAction(action(R.string.action_pause, command(this, ACTION_PAUSE_RECORDING), foreground = false))
            CapturePhase.PAUSED -> builder.addAction(
                action(
                    R.string.action_resume,
                    command(this, ACTION_RESUME_RECORDING, inputId = snapshot.deviceId, inputStableFingerprint = snapshot.deviceFingerprint),
                    foreground = true,
                ),
            )
            else -> Unit
        }
        if (snapshot?.phase == CapturePhase.RECORDING || paused) {
            builder.addAction(action(R.string.action_stop, command(this, ACTION_STOP_RECORDING), foreground = false))
        }
        return builder.build()
    }

    private fun action(title: Int, intent: Intent, foreground: Boolean): Notification.Action {
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val pending = if (foreground) {
            PendingIntent.getForegroundService(this, title, intent, flags)
        } else {
            PendingIntent.getService(this, title, intent, flags)
        }
        return Notification.Action.Builder(null, getString(title), pending).build()
    }

    private fun broadcastState(error: String? = null) =
        broadcast(ACTION_CAPTURE_STATE_CHANGED) { error?.let { putExtra(EXTRA_ERROR, it) } }

    private fun broadcastLevel(left: Int, right: Int, clipGuardEngaged: Boolean, softwareMuted: Boolean) =
        broadcast(ACTION_CAPTURE_LEVEL_CHANGED) {
            putExtra("left_level", left)
            putExtra("right_level", right)
            putExtra("clip_guard_engaged", clipGuardEngaged)
            putExtra("software_muted", softwareMuted)
        }

    private fun broadcastLive(sessionId: String) =
        broadcast(ACTION_LIVE_STATE_CHANGED) { putExtra(EXTRA_SESSION_ID, sessionId) }

    private fun broadcast(action: String, extras: Intent.() -> Unit) {
        sendBroadcast(Intent(action).setPackage(packageName).apply(extras))
    }

    @Suppress("DEPRECATION")
    private inline fun <reified T : android.os.Parcelable> Intent.parcelable(name: String): T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableExtra(name, T::class.java) else getParcelableExtra(name)

    companion object {
        const val EXTRA_ERROR = "error"
        const val ACTION_START_RECORDING = "ai.ogin.voice.action.START_RECORDING"
        const val ACTION_PAUSE_RECORDING = "ai.ogin.voice.action.PAUSE_RECORDING"
        const val ACTION_RESUME_RECORDING = "ai.ogin.voice.action.RESUME_RECORDING"
        const val ACTION_STOP_RECORDING = "ai.ogin.voice.action.STOP_RECORDING"
        const val ACTION_RECOVER_RECORDING = "ai.ogin.voice.action.RECOVER_RECORDING"
        const val ACTION_FINALIZE_RECOVERY_RECORDING = "ai.ogin.voice.action.FINALIZE_RECOVERY_RECORDING"
        const val ACTION_TOGGLE_SOFTWARE_MUTE = "ai.ogin.voice.action.TOGGLE_SOFTWARE_MUTE"
        const val ACTION_STOP_ONLINE_MEETING_AUDIO = "ai.ogin.voice.action.STOP_ONLINE_MEETING_AUDIO"
        const val ACTION_REFRESH_VOICE_INTERPRETATION = "ai.ogin.voice.action.REFRESH_VOICE_INTERPRETATION"
        const val ACTION_ONLINE_MEETING_AUDIO_CONSENT = "ai.ogin.voice.action.ONLINE_MEETING_AUDIO_CONSENT"
        const val ACTION_ONLINE_MEETING_AUDIO_CONSENT_DENIED = "ai.ogin.voice.action.ONLINE_MEETING_AUDIO_CONSENT_DENIED"
        const val ACTION_IMPORT_ONLINE_MEETING_AUDIO = "ai.ogin.voice.action.IMPORT_ONLINE_MEETING_AUDIO"
        const val ACTION_CAPTURE_STATE_CHANGED = "ai.ogin.voice.action.CAPTURE_STATE_CHANGED"
        const val ACTION_CAPTURE_LEVEL_CHANGED = "ai.ogin.voice.action.CAPTURE_LEVEL_CHANGED"
        const val ACTION_LIVE_STATE_CHANGED = "ai.ogin.voice.action.LIVE_STATE_CHANGED"
        const val ACTION_ONLINE_MEETING_AUDIO_CHANGED = "ai.ogin.voice.action.ONLINE_MEETING_AUDIO_CHANGED"
        private const val EXTRA_SESSION_ID = "session_id"
        private const val EXTRA_INPUT_ID = "input_id"
        private const val EXTRA_INPUT_STABLE_FINGERPRINT = "input_stable_fingerprint"
        private const val EXTRA_CHANNEL_COUNT = "channel_count"
        private const val EXTRA_DIGITAL_GAIN_DB = "digital_gain_db"
        private const val EXTRA_NOISE_SUPPRESSION_REQUESTED = "noise_suppression_requested"
        private const val EXTRA_RESULT_CODE = "result_code"
        private const val EXTRA_CONSENT_DATA = "consent_data"
        private const val EXTRA_IMPORT_URI = "import_uri"
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 7_300
        private const val NO_DATA_RETRY_DELAY_MS = 10L
        private const val HEARTBEAT_INTERVAL_MS = 2_000L
        private const val CAPTURE_LOOP_END_TIMEOUT_SECONDS = 10L
        private val FOREGROUND_ACTIONS = setOf(
            ACTION_START_RECORDING,
            ACTION_RESUME_RECORDING,
            ACTION_RECOVER_RECORDING,
            ACTION_FINALIZE_RECOVERY_RECORDING,
            ACTION_ONLINE_MEETING_AUDIO_CONSENT,
        )
        private val BUSY_PHASES = setOf(
            CapturePhase.PREPARING,
            CapturePhase.RECORDING,
            CapturePhase.PAUSED,
            CapturePhase.FINALIZING,
            CapturePhase.RECOVERY_NEEDED,
        )

        /** Preferences travel as their wire values, the form CapturePreferences.fromWire reads back. */
        internal fun command(
            context: Context,
            action: String,
            inputId: Int? = null,
            preferences: CapturePreferences? = null,
            inputStableFingerprint: String? = null,
        ): Intent = Intent(context, RecordingForegroundService::class.java).setAction(action).apply {
            inputId?.let { putExtra(EXTRA_INPUT_ID, it) }
            preferences?.let {
                putExtra(EXTRA_CHANNEL_COUNT, it.channelMode.channelCount ?: 0)
                putExtra(EXTRA_DIGITAL_GAIN_DB, it.digitalGainDb)
                putExtra(EXTRA_NOISE_SUPPRESSION_REQUESTED, it.noiseSuppressionRequested)
            }
            inputStableFingerprint?.let { putExtra(EXTRA_INPUT_STABLE_FINGERPRINT, it) }
        }

        fun onlineMeetingAudioConsentCommand(context: Context, sessionId: String, resultCode: Int, data: Intent): Intent =
            command(context, ACTION_ONLINE_MEETING_AUDIO_CONSENT)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
                .putExtra(EXTRA_CONSENT_DATA, data)

        fun onlineMeetingAudioConsentDeniedCommand(context: Context, sessionId: String): Intent =
            command(context, ACTION_ONLINE_MEETING_AUDIO_CONSENT_DENIED).putExtra(EXTRA_SESSION_ID, sessionId)

        fun onlineMeetingAudioImportCommand(context: Context, sessionId: String, uri: Uri): Intent =
            command(context, ACTION_IMPORT_ONLINE_MEETING_AUDIO)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_IMPORT_URI, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
