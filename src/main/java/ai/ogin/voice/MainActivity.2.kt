/*
 * The main screen's state holder: it keeps lazily created on-device services, single-thread
 * executors, view references and per-session snapshots loaded from state stores. Capture
 * broadcasts arrive at stateReceiver, which either updates the level meters directly or reloads
 * snapshots by session id and then calls render with safeLoadCurrent(). Main-thread timers keep
 * the elapsed-time label current and blank the meters when level updates stop arriving. Audio
 * device additions and removals both lead to refreshInputs().
 */
package ai.ogin.voice

import ai.ogin.voice.capture.AndroidNoiseSuppression
import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.AudioInputDescriptor
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.capture.NoiseSuppressionCapability
import ai.ogin.voice.interpretation.TextToSpeechVoiceOption
import ai.ogin.voice.interpretation.VoiceInterpretationPreferences
import ai.ogin.voice.interpretation.VoiceInterpretationSnapshot
import ai.ogin.voice.interpretation.VoiceInterpretationStateStore
import ai.ogin.voice.live.AndroidOnDeviceLiveModelManager
import ai.ogin.voice.live.LiveUiSnapshot
import ai.ogin.voice.live.LiveUiStateStore
import ai.ogin.voice.live.OnDeviceLiveModelPreparation
import ai.ogin.voice.liveinsights.LiveAssistantPreferences
import ai.ogin.voice.liveinsights.LiveAssistantSnapshot
import ai.ogin.voice.liveinsights.LiveAssistantStateStore
import ai.ogin.voice.liveinsights.SystemTranslationProvider
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioSnapshot
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioStateStore
import ai.ogin.voice.transcription.OnDeviceTranscriber
import ai.ogin.voice.ui.ProductSegmentedLevelView
import ai.ogin.voice.ui.ProductWaveformView
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.Executors
import kotlin.math.max

class MainActivity : Activity(), ChannelCheckRunner.Listener {

    /**
     * LazyThreadSafetyMode.NONE skips locking, so if two threads touched one of these on first
     * use, more than one instance could be built. Each instance is created with the activity as
     * its context.
     */
    private val onDeviceTranscriber: OnDeviceTranscriber by lazy(LazyThreadSafetyMode.NONE) { OnDeviceTranscriber(this) }
    private val liveModelManager: AndroidOnDeviceLiveModelManager by lazy(LazyThreadSafetyMode.NONE) {
        AndroidOnDeviceLiveModelManager(this)
    }
    private val systemTranslationProvider: SystemTranslationProvider by lazy(LazyThreadSafetyMode.NONE) {
        SystemTranslationProvider(this)
    }
    /**
     * Each executor runs its own tasks one at a time, in submission order. The three queues are
     * independent, so a slow task on one does not delay the others.
     */
    private val inputProbeExecutor = Executors.newSingleThreadExecutor()
    private val inputRefreshExecutor = Executors.newSingleThreadExecutor()
    private val postMeetingExecutor = Executors.newSingleThreadExecutor()
    /**
     * Posted runnables write to views, so they go through the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var store: AtomicCaptureStore

    private lateinit var levelPanel: View
    private lateinit var leftLevel: ProgressBar
    private lateinit var rightLevel: ProgressBar
    private lateinit var liveWaveform: ProductWaveformView
    private lateinit var homeInputLevelMeter: ProductSegmentedLevelView
    private lateinit var homeInputLevelValue: TextView
    private lateinit var timerLabel: TextView
    /**
     * Overwritten by every CAPTURE_LEVEL_CHANGED broadcast. Stays false until the first one
     * arrives.
     */
    private var liveSoftwareMuted: Boolean = false
    private var inputs: List<AudioInputDescriptor> = emptyList()
    private var liveModelPreparation: OnDeviceLiveModelPreparation = OnDeviceLiveModelPreparation.Idle
    private lateinit var liveAssistantStateStore: LiveAssistantStateStore
    /**
     * These snapshots stay null until a LIVE_STATE_CHANGED broadcast carries a session id. A
     * failed load also sets them to null.
     */
    private var liveAssistantSnapshot: LiveAssistantSnapshot? = null
    private var liveAssistantPreferences = LiveAssistantPreferences()
    private lateinit var liveUiStore: LiveUiStateStore
    private var liveUiSnapshot: LiveUiSnapshot? = null
    private lateinit var voiceInterpretationStateStore: VoiceInterpretationStateStore
    private var voiceInterpretationSnapshot: VoiceInterpretationSnapshot? = null
    private var voiceInterpretationPreferences = VoiceInterpretationPreferences()
    private var voiceOptions: List<TextToSpeechVoiceOption> = emptyList()
    private lateinit var onlineMeetingAudioStateStore: OnlineMeetingAudioStateStore
    private var onlineMeetingAudioSnapshot: OnlineMeetingAudioSnapshot? = null
    private var clipGuardLive: Boolean = false

    /**
     * Uses the default synchronized lazy, unlike the NONE-mode services above.
     */
    private val noiseCapability: NoiseSuppressionCapability by lazy { AndroidNoiseSuppression.capability() }

    private val timerRunnable = object : Runnable {
        override fun run() {
            // If no current capture loads, the label keeps its last text, but the runnable still
            // reposts itself.
            safeLoadCurrent()?.let { current ->
                timerLabel.text = formatDuration(current.elapsedMs(SystemClock.elapsedRealtime()))
            }
            // The runnable reschedules itself every 500 ms and keeps running until it is removed
            // from mainHandler.
            mainHandler.postDelayed(this, 500L)
        }
    }

    // Clears the level meters once no level update has arrived for a while.
    private val inputLevelIdleRunnable = Runnable {
        // setLevel(0) also returns the text for the value label, so the meter and its label reset
        // together.
        leftLevel.progress = 0
        rightLevel.progress = 0
        liveWaveform.clear()
        homeInputLevelValue.text = homeInputLevelMeter.setLevel(0)
    }

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a null action is ignored. Unknown actions fall through the when
            // without effect.
            val action = intent?.action ?: return
            when (action) {
                "ai.ogin.voice.action.CAPTURE_LEVEL_CHANGED" -> {
                    // A missing extra reads as 0 or false, so a partial broadcast shows silence
                    // and no mute.
                    val left = intent.getIntExtra("left_level", 0)
                    val right = intent.getIntExtra("right_level", 0)
                    clipGuardLive = intent.getBooleanExtra("clip_guard_engaged", false)
                    liveSoftwareMuted = intent.getBooleanExtra("software_muted", false)
                    leftLevel.progress = left
                    rightLevel.progress = right
                    liveWaveform.setLevels(left, right)
                    // The home meter shows the louder channel. For example, left 40 and right 65
                    // give 65.
                    val meterLevel = max(left, right)
                    homeInputLevelValue.text = homeInputLevelMeter.setLevel(meterLevel)
                    // Removing and then reposting acts as a debounce. Each broadcast pushes the
                    // reset 900 ms later, so the meters clear only after 900 ms with no level
                    // update.
                    mainHandler.removeCallbacks(inputLevelIdleRunnable)
                    mainHandler.postDelayed(inputLevelIdleRunnable, 900)
                    // The chosen sentence depends only on the software mute flag from this
                    // broadcast.
                    val muted = if (liveSoftwareMuted) {
                        "アプリ内ミュート中。保存音声だけを消音しています。"
                    } else {
                        "保存音声はミュートしていません。"
                    }
                    // This is the accessibility text for the panel, holding both channel
                    // percentages and the mute sentence.
                    levelPanel.contentDescription =
                        "入力メーター、左$left パーセント、右$right パーセント。$muted"
                    // The gain label and mute button are refreshed on every level update, not only
                    // on state changes.
                    updateGainLabel(selectedCapturePreferences().digitalGainDb)
                    updateSoftwareMuteButton(null)
                }
                "ai.ogin.voice.action.CAPTURE_STATE_CHANGED" -> render(safeLoadCurrent())
                "ai.ogin.voice.action.ONLINE_MEETING_AUDIO_CHANGED" -> {
                    val sessionId = intent.getStringExtra("session_id")
                    // A missing session id or a load that throws leaves the snapshot null, and
                    // render still runs.
                    onlineMeetingAudioSnapshot = sessionId
                        ?.let { runCatching { onlineMeetingAudioStateStore.load(it) }.getOrNull() }
                    render(safeLoadCurrent())
                }
                "ai.ogin.voice.action.LIVE_STATE_CHANGED" -> {
                    val sessionId = intent.getStringExtra("session_id")
                    // Each store is loaded in its own runCatching, so one failing load nulls only
                    // its own snapshot.
                    liveUiSnapshot = sessionId?.let { runCatching { liveUiStore.load(it) }.getOrNull() }
                    liveAssistantSnapshot = sessionId?.let { runCatching { liveAssistantStateStore.load(it) }.getOrNull() }
                    voiceInterpretationSnapshot = sessionId?.let {
                        runCatching { voiceInterpretationStateStore.load(it) }.getOrNull()
                    }
                    render(safeLoadCurrent())
                }
            }
        }
    }

    private val audioDeviceCallback = object : AudioDeviceCallback() {
        // Additions and removals both trigger a full refresh. The device arrays are not inspected.
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            refreshInputs()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            refreshInputs()
        }
    }

}
