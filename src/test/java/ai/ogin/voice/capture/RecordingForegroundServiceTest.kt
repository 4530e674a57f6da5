/*
 * Robolectric tests that drive RecordingForegroundService through its start commands and check
 * what it saves and broadcasts. Two ToneFeed sources stand behind every shadowed AudioRecord:
 * `feed` for the microphone and `playback` for REMOTE_SUBMIX records. Each test releases a set
 * number of bytes and then polls the AtomicCaptureStore snapshot, or another state store, until
 * the expected phase or byte count appears. `send` creates the service on its first command and
 * reuses the same controller after that, so later commands reach the running instance. A
 * registered receiver collects the four service actions into `broadcasts`, and the tests then
 * inspect their extras.
 */
package ai.ogin.voice.capture

import ai.ogin.voice.identity.AtomicLocalIdentityStore
import ai.ogin.voice.interpretation.VoiceInterpretationPreferences
import ai.ogin.voice.interpretation.VoiceInterpretationPreferencesStore
import ai.ogin.voice.interpretation.VoiceInterpretationStateStore
import ai.ogin.voice.interpretation.VoiceInterpretationStatus
import ai.ogin.voice.live.LiveUiStateStore
import ai.ogin.voice.liveinsights.LiveAssistantStateStore
import ai.ogin.voice.liveinsights.LiveInsightType
import ai.ogin.voice.liveinsights.LiveTranslationStatus
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioStateStore
import ai.ogin.voice.onlineaudio.PlaybackLiveStatus
import ai.ogin.voice.onlineaudio.PlaybackPcmLaneStore
import ai.ogin.voice.stubs.StandInMicrophone
import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import java.io.File
import java.util.Collections
import java.util.zip.ZipFile
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class RecordingForegroundServiceTest {
    /** A tone of a set number of PCM bytes; once they are read the microphone gives no data. */
    private class ToneFeed : ShadowAudioRecord.AudioRecordSource {
        /**
         * Number of PCM bytes still released to readers. A read takes from it and `add` tops it
         * up, so the test controls how much audio the service can see.
         */
        private var remaining = 0
        /**
         * Running sample index shared across reads, so the tone stays continuous across buffer
         * boundaries and across records that read from the same feed.
         */
        private var sample = 0L
        /**
         * When set, every read returns this value (for example AudioRecord.ERROR_DEAD_OBJECT)
         * instead of data, until the test clears it again.
         */
        @Volatile var failure: Int? = null

        @Synchronized fun add(bytes: Int) { remaining += bytes }

        /**
         * Fills 16-bit little-endian samples of an 8,000-amplitude sine. It returns 0 once the
         * released bytes are used up.
         */
        @Synchronized override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            failure?.let { return it }
            // Rounds down to an even count so only whole 16-bit samples are written. For example,
            // a 4,097-byte request with plenty remaining yields 4,096 bytes.
            val count = minOf(sizeInBytes, remaining) and 1.inv()
            for (index in 0 until count step 2) {
                val value = (8_000 * sin(sample++ * 0.2)).toInt()
                audioData[offsetInBytes + index] = value.toByte()
                audioData[offsetInBytes + index + 1] = (value shr 8).toByte()
            }
            remaining -= count
            return count
        }

        /** A blocking read of an idle device waits a little before it reports no data. */
        fun read(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int =
            readInByteArray(audioData, offsetInBytes, sizeInBytes, isBlocking).also { if (it == 0 && isBlocking) Thread.sleep(5) }
    }

    /**
     * Shared application context for permissions, stores, services and receivers.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val feed = ToneFeed()
    private val playback = ToneFeed()
    /**
     * Synchronized because the receiver appends on the main looper while assertions read the list.
     * Compound reads still wrap it in synchronized(broadcasts).
     */
    private val broadcasts = Collections.synchronizedList(ArrayList<Intent>())
    private lateinit var store: AtomicCaptureStore
    private lateinit var input: AudioInputDescriptor
    /**
     * Null until the first `send`, which builds and creates the service.
     */
    private var controller: ServiceController<RecordingForegroundService>? = null
    /**
     * Incremented on every command so each startCommand gets a new start id.
     */
    private var startId = 0

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val device = StandInMicrophone.install(app)
        // `find` returns a pair whose second element is the input descriptor. Its id and stable
        // fingerprint are later sent with commands.
        input = AudioInputCatalog(app).find(device.id)!!.second
        // Playback capture records (the projection stand-in's REMOTE_SUBMIX) hear the meeting app.
        ShadowAudioRecord.setSourceProvider { record ->
            val source = if (record.audioSource == MediaRecorder.AudioSource.REMOTE_SUBMIX) playback else feed
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) =
                    source.read(audioData, offsetInBytes, sizeInBytes, isBlocking)
            }
        }
        // Created after the microphone is installed and the source provider is set, so that every
        // AudioRecord the service opens reads from the ToneFeed instances.
        store = AtomicCaptureStore(app)
        val filter = IntentFilter().apply {
            listOf("CAPTURE_STATE_CHANGED", "CAPTURE_LEVEL_CHANGED", "LIVE_STATE_CHANGED", "ONLINE_MEETING_AUDIO_CHANGED")
                .forEach { addAction("ai.ogin.voice.action.$it") }
        }
        // Not exported, so only broadcasts from this app are collected.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent }
        }, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    /** A recording left running is paused by the service's end, so no capture thread outlives its test. */
    @After
    fun tearDown() {
        // Destroying the service pauses any running recording. The wait that follows keeps a
        // capture thread from writing into the next test.
        controller?.destroy()
        if (store.loadCurrent()?.phase == CapturePhase.RECORDING) awaitCapture { it.phase != CapturePhase.RECORDING }
    }

    private fun send(intent: Intent) {
        val current = controller
        startId += 1
        if (current == null) {
            // The first command builds the service with this intent and runs onCreate before
            // onStartCommand.
            controller = Robolectric.buildService(RecordingForegroundService::class.java, intent).create().startCommand(0, startId)
        } else {
            // Later commands go to the same instance with the new intent, as repeated startService
            // calls would.
            current.withIntent(intent).startCommand(0, startId)
        }
    }

    /**
     * Input id and fingerprint are attached only when `withInput` is set. CapturePreferences are
     * attached only to START_RECORDING; every other action sends null for both.
     */
    private fun command(action: String, withInput: Boolean = false) = RecordingForegroundService.command(
        app,
        "ai.ogin.voice.action.$action",
        inputId = input.id.takeIf { withInput },
        preferences = CapturePreferences().takeIf { action == "START_RECORDING" },
        inputStableFingerprint = input.stableFingerprint.takeIf { withInput },
    )

    /**
     * Polls a condition for up to 20 seconds. Each pass idles the main looper first, so posted
     * handlers and broadcasts run before the check.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The failure message includes the current capture snapshot to show which state was
            // reached instead.
            check(System.currentTimeMillis() < deadline) { "never reached the expected state: ${store.loadCurrent()}" }
            Thread.sleep(20)
        }
    }

    /**
     * Waits on the stored capture snapshot and returns a fresh load of it once the condition
     * holds.
     */
    private fun awaitCapture(condition: (CaptureSnapshot) -> Boolean): CaptureSnapshot {
        await { store.loadCurrent()?.let(condition) == true }
        return store.loadCurrent()!!
    }

    /** Starts a recording and lets it commit the given seconds of 16 kHz mono tone. */
    private fun record(seconds: Int): CaptureSnapshot {
        // Worked numbers: 16 kHz mono 16-bit audio is 32,000 bytes per second, so seconds = 2
        // releases 64,000 bytes and waits until totalPcmBytes reaches 64,000.
        send(command("START_RECORDING", withInput = true))
        awaitCapture { it.phase == CapturePhase.RECORDING }
        feed.add(seconds * 32_000)
        return awaitCapture { it.totalPcmBytes >= seconds * 32_000L }
    }

    /**
     * Keeps only the text after the last dot, so "ai.ogin.voice.action.CAPTURE_STATE_CHANGED"
     * becomes "CAPTURE_STATE_CHANGED".
     */
    private fun actions() = synchronized(broadcasts) { broadcasts.map { it.action!!.substringAfterLast('.') } }

    @Test
    fun startRecordsChosenInputAndStopFinalisesWaveManifestAndHandoffPackage() {
        val recording = record(seconds = 2)
        assertEquals(input.stableFingerprint, recording.deviceFingerprint)
        assertEquals(AtomicLocalIdentityStore(app).load()!!.workspaceId, recording.workspaceId)
        assertEquals(16_000, recording.sampleRateHz)
        // Two one-second chunks have been committed (the handoff zip holds chunk 00000002), so the
        // next sequence to assign is 3.
        assertEquals(3L, recording.nextSequence)

        send(command("STOP_RECORDING"))
        val complete = awaitCapture { it.phase == CapturePhase.COMPLETE }

        val original = store.originalFile(complete.sessionId)
        // The original WAV is a 44-byte header plus the 64,000 PCM bytes of the two seconds.
        assertEquals(44L + 64_000L, original.length())
        assertEquals(complete.originalAudioSha256, DurableCaptureFiles.sha256(original))
        val handoff = File(complete.handoffPackagePath!!)
        assertEquals(complete.handoffPackageByteCount, handoff.length())
        ZipFile(handoff).use { zip ->
            assertNotNull(zip.getEntry("mobile-handoff.json"))
            assertNotNull(zip.getEntry("audio/chunks/00000002.pcm"))
        }
        assertTrue(actions().contains("CAPTURE_STATE_CHANGED"))
        // The first level broadcast must report a non-zero left level for the tone, and it must be
        // addressed to this app's package.
        val level = synchronized(broadcasts) { broadcasts.first { it.action!!.endsWith("CAPTURE_LEVEL_CHANGED") } }
        assertTrue(level.getIntExtra("left_level", 0) > 0)
        assertEquals(app.packageName, level.`package`)
    }

    @Test
    fun pauseKeepsTheSessionAndResumeContinuesItsTimeline() {
        record(seconds = 1)
        send(command("PAUSE_RECORDING"))
        val paused = awaitCapture { it.phase == CapturePhase.PAUSED }
        // A paused session keeps no active start time. The notification title then switches to the
        // paused text.
        assertNull(paused.activeStartedElapsedMs)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await { notifications.allNotifications.lastOrNull()?.extras?.getString(Notification.EXTRA_TITLE) == "Recording paused" }

        send(command("RESUME_RECORDING", withInput = true))
        awaitCapture { it.phase == CapturePhase.RECORDING }
        feed.add(32_000)
        val resumed = awaitCapture { it.totalPcmBytes >= 64_000L }
        assertEquals(paused.sessionId, resumed.sessionId)
        // The chunk after the resume starts at 1,000,000 µs, right after the first second. The
        // time spent paused adds no gap to the timeline.
        val second = ChunkRecord.fromJson(JSONObject(File(store.chunksDirectory(resumed.sessionId), "00000002.json").readText()))
        assertEquals(1_000_000L, second.startOffsetUs)
    }

    @Test
    fun appSideMuteSilencesOnlyTheSavedPcmOfItsInterval() {
        record(seconds = 1)
        send(command("TOGGLE_SOFTWARE_MUTE"))
        awaitCapture { it.softwareMuteEnabled }
        feed.add(32_000)
        awaitCapture { it.totalPcmBytes >= 64_000L }
        send(command("TOGGLE_SOFTWARE_MUTE"))
        awaitCapture { !it.softwareMuteEnabled }
        feed.add(32_000)
        awaitCapture { it.totalPcmBytes >= 96_000L }
        send(command("STOP_RECORDING"))
        val complete = awaitCapture { it.phase == CapturePhase.COMPLETE }

        // Mute covered the second second of audio, 1,000,000 µs to 2,000,000 µs. Only that chunk
        // is zeroed on disk; the chunks on either side keep the tone.
        assertEquals(listOf(SoftwareMuteInterval(1_000_000L, 2_000_000L)), complete.softwareMuteIntervals)
        val chunks = store.chunksDirectory(complete.sessionId)
        assertTrue(File(chunks, "00000002.pcm").readBytes().all { it == 0.toByte() })
        assertTrue(File(chunks, "00000003.pcm").readBytes().any { it != 0.toByte() })
        // While muted, level broadcasts carry `software_muted` = true.
        val mutedLevel = synchronized(broadcasts) { broadcasts.any { it.getBooleanExtra("software_muted", false) } }
        assertTrue(mutedLevel)
    }

    @Test
    fun recoverAfterADisconnectedInputContinuesTheSameRecording() {
        record(seconds = 1)
        // Every read now returns ERROR_DEAD_OBJECT, which the service reports as a disconnected
        // device needing recovery.
        feed.failure = AudioRecord.ERROR_DEAD_OBJECT
        val interrupted = awaitCapture { it.phase == CapturePhase.RECOVERY_NEEDED }
        assertEquals(CaptureFailureReason.DEVICE_DISCONNECTED.wireCode, interrupted.errorCode)

        // The failure is cleared before RECOVER_RECORDING, so the reopened record gets data again.
        feed.failure = null
        send(command("RECOVER_RECORDING", withInput = true))
        awaitCapture { it.phase == CapturePhase.RECORDING }
        feed.add(32_000)
        awaitCapture { it.totalPcmBytes >= 64_000L }
        send(command("STOP_RECORDING"))
        val complete = awaitCapture { it.phase == CapturePhase.COMPLETE }
        assertEquals(interrupted.sessionId, complete.sessionId)
        // 44-byte header plus 64,000 bytes: the first second from before the failure and the
        // second from after recovery, kept in the same session.
        assertEquals(44L + 64_000L, store.originalFile(complete.sessionId).length())
    }

    @Test
    fun finalizeRecoveryKeepsWhatWasSavedWithoutTheInput() {
        record(seconds = 1)
        feed.failure = AudioRecord.ERROR_DEAD_OBJECT
        awaitCapture { it.phase == CapturePhase.RECOVERY_NEEDED }

        send(command("FINALIZE_RECOVERY_RECORDING"))
        val complete = awaitCapture { it.phase == CapturePhase.COMPLETE }
        // Only the first second, saved before the failure, ends up in the file: 44 + 32,000 bytes.
        assertEquals(44L + 32_000L, store.originalFile(complete.sessionId).length())
        assertTrue(File(complete.handoffPackagePath!!).isFile)
    }

    @Test
    fun aChangedInputIsRefusedAtStartAndAtResume() {
        // The fingerprint here does not match the installed input, so the start is refused with
        // INPUT_CHANGED and the error's user message is broadcast.
        send(RecordingForegroundService.command(app, "ai.ogin.voice.action.START_RECORDING", input.id, CapturePreferences(), "0".repeat(64)))
        assertEquals(CaptureFailureReason.INPUT_CHANGED.wireCode, awaitCapture { it.phase == CapturePhase.ERROR }.errorCode)
        await { synchronized(broadcasts) { broadcasts.any { it.getStringExtra(RecordingForegroundService.EXTRA_ERROR) == CaptureFailureReason.INPUT_CHANGED.userMessage } } }

        record(seconds = 1)
        send(command("PAUSE_RECORDING"))
        awaitCapture { it.phase == CapturePhase.PAUSED }
        // Another microphone under the same id: its name, and so its fingerprint, differ.
        input = AudioInputCatalog(app).find(StandInMicrophone.install(app, name = "Other microphone").id)!!.second
        // Resuming with a different fingerprint leaves the session PAUSED but records the
        // INPUT_CHANGED error code on it.
        send(command("RESUME_RECORDING", withInput = true))
        val refused = awaitCapture { it.errorCode != null }
        assertEquals(CapturePhase.PAUSED to CaptureFailureReason.INPUT_CHANGED.wireCode, refused.phase to refused.errorCode)
    }

    @Test
    fun refusedCommandLeavesTheSessionUnchanged() {
        record(seconds = 1)
        send(command("STOP_RECORDING"))
        val complete = awaitCapture { it.phase == CapturePhase.COMPLETE }
        // Waits until the service has stopped itself after completing. Clearing the list then
        // drops the broadcasts of the finished recording.
        await { shadowOf(controller!!.get()).isStoppedBySelf }
        broadcasts.clear()

        send(command("PAUSE_RECORDING"))
        send(command("RESUME_RECORDING", withInput = true))
        // Idles the looper, then sleeps and idles again, so any work posted late by these commands
        // would have landed before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()

        // Both commands are refused after COMPLETE: the snapshot is unchanged and nothing is
        // broadcast.
        assertEquals(complete, store.loadCurrent())
        assertTrue(actions().isEmpty())
    }

    @Test
    fun liveCaptionsInsightsAndVoiceInterpretationFollowTheRecording() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        // Four seconds of PCM fill one on-device recognition batch.
        val sessionId = record(seconds = 4).sessionId
        await { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Answers the recognizer's support query, after which the service starts listening, which
        // is seen as `lastRecognizerIntent` being set.
        recognizer.triggerSupportResult(RecognitionSupport.Builder().build())
        await { recognizer.lastRecognizerIntent != null }
        val decision = "決定事項: 新しいリリース日を採用します"
        // This text is expected as the live caption and as the single DECISION insight.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(decision)) })

        await { LiveAssistantStateStore(app).load(sessionId)?.insights?.isNotEmpty() == true }
        assertEquals(decision, LiveUiStateStore(app).load(sessionId)!!.caption)
        val assistant = LiveAssistantStateStore(app).load(sessionId)!!
        assertEquals(LiveInsightType.DECISION, assistant.insights.single().type)
        assertEquals(LiveTranslationStatus.NOT_CONFIGURED, assistant.translationStatus)
        // Interpretation is disabled until its preference is saved as enabled.
        await { VoiceInterpretationStateStore(app).load(sessionId)?.status == VoiceInterpretationStatus.DISABLED }

        VoiceInterpretationPreferencesStore(app).save(VoiceInterpretationPreferences(enabled = true))
        send(command("REFRESH_VOICE_INTERPRETATION"))
        // Enabled, it waits for the speech engine, which the host never reports ready.
        await { VoiceInterpretationStateStore(app).load(sessionId)?.status == VoiceInterpretationStatus.INITIALIZING }
        val live = synchronized(broadcasts) { broadcasts.filter { it.action!!.endsWith("LIVE_STATE_CHANGED") } }
        // All live-state broadcasts name the recording's session.
        assertTrue(live.isNotEmpty() && live.all { it.getStringExtra("session_id") == sessionId })
    }

    private fun onlineAudio(sessionId: String) = OnlineMeetingAudioStateStore(app).load(sessionId)

    @Test
    fun onlineMeetingAudioIsCapturedWithConsentUntilStopped() {
        val sessionId = record(seconds = 1).sessionId
        // Consent granted with RESULT_OK and an empty result intent starts playback capture for
        // this session.
        send(RecordingForegroundService.onlineMeetingAudioConsentCommand(app, sessionId, Activity.RESULT_OK, Intent()))
        await { onlineAudio(sessionId)?.liveStatus == PlaybackLiveStatus.CAPTURING }
        // One second of 48 kHz mono playback fills one lane chunk.
        playback.add(96_000)
        // 48 kHz mono 16-bit playback is 96,000 bytes per second, which makes one lane chunk.
        await { onlineAudio(sessionId)?.liveChunkCount == 1 }

        send(command("STOP_ONLINE_MEETING_AUDIO"))
        await { onlineAudio(sessionId)?.liveStatus == PlaybackLiveStatus.STOPPED }
        // Stopping playback capture leaves one chunk for reconcile to find, and the microphone
        // recording keeps running.
        assertEquals(1, PlaybackPcmLaneStore(OnlineMeetingAudioStateStore(app)).reconcile(sessionId).size)
        assertEquals(CapturePhase.RECORDING, store.loadCurrent()!!.phase)
        val changed = synchronized(broadcasts) { broadcasts.filter { it.action!!.endsWith("ONLINE_MEETING_AUDIO_CHANGED") } }
        assertTrue(changed.isNotEmpty() && changed.all { it.getStringExtra("session_id") == sessionId })
    }

    @Test
    fun deniedConsentIsRecordedOnlyForTheCurrentSession() {
        val sessionId = record(seconds = 1).sessionId
        // A session id other than the current one. Denial for it must not create any playback
        // state.
        val otherSession = "session-" + "0".repeat(32)
        send(RecordingForegroundService.onlineMeetingAudioConsentDeniedCommand(app, otherSession))
        send(RecordingForegroundService.onlineMeetingAudioConsentDeniedCommand(app, sessionId))
        await { onlineAudio(sessionId)?.liveStatus == PlaybackLiveStatus.CONSENT_DENIED }
        assertNull(onlineAudio(otherSession))
    }
}
