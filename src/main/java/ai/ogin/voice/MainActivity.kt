/*
 * Main screen of the voice app: it holds the capture, transcript, live-assistant, interpretation
 * and online-audio stores, the on-device model and translation helpers, and every view it shows or
 * updates. Work runs on three single-thread executors and comes back to the UI through a
 * main-looper handler. A self-reposting timer re-renders the screen four times a second. A
 * broadcast receiver feeds in mute and clip-guard flags, and an audio-device callback starts an
 * input refresh whenever devices come or go.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.AudioInputCatalog
import ai.ogin.voice.capture.AudioInputDescriptor
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSettingsStore
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.capture.SuccessfulInputStore
import ai.ogin.voice.finalresults.FinalResultIngestionController
import ai.ogin.voice.finalresults.FinalResultStore
import ai.ogin.voice.interpretation.TextToSpeechVoiceOption
import ai.ogin.voice.interpretation.VoiceInterpretationPreferences
import ai.ogin.voice.interpretation.VoiceInterpretationPreferencesStore
import ai.ogin.voice.interpretation.VoiceInterpretationSnapshot
import ai.ogin.voice.interpretation.VoiceInterpretationStateStore
import ai.ogin.voice.live.AndroidOnDeviceLiveModelManager
import ai.ogin.voice.live.LiveUiSnapshot
import ai.ogin.voice.live.LiveUiStateStore
import ai.ogin.voice.live.OnDeviceLiveModelPreparation
import ai.ogin.voice.liveinsights.LiveAssistantPreferences
import ai.ogin.voice.liveinsights.LiveAssistantPreferencesStore
import ai.ogin.voice.liveinsights.LiveAssistantSnapshot
import ai.ogin.voice.liveinsights.LiveAssistantStateStore
import ai.ogin.voice.liveinsights.SystemTranslationProvider
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioSnapshot
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioStateStore
import ai.ogin.voice.transcription.MobileTranscriptStore
import ai.ogin.voice.transcription.OnDeviceTranscriber
import ai.ogin.voice.ui.ProductSegmentedLevelView
import ai.ogin.voice.ui.ProductWaveformView
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Besides being the activity, it also acts as the ChannelCheckRunner listener, so channel-check
 * results come back through this same object and its fields.
 */
class MainActivity : Activity(), ChannelCheckRunner.Listener {
    /**
     * Each lateinit store must be assigned before it is first read; reading one earlier throws
     * UninitializedPropertyAccessException instead of returning null.
     */
    private lateinit var store: AtomicCaptureStore
    private lateinit var successfulInputStore: SuccessfulInputStore
    private lateinit var captureSettingsStore: CaptureSettingsStore
    /**
     * Built on first access with the activity as context, so code that never transcribes never
     * creates a transcriber; lazy's default mode makes the creation synchronized.
     */
    private val onDeviceTranscriber: OnDeviceTranscriber by lazy { TranscriptionProviderFactory.create(this) }
    private val liveModelManager by lazy { AndroidOnDeviceLiveModelManager(this) }
    private val systemTranslationProvider by lazy { SystemTranslationProvider() }
    private lateinit var liveUiStore: LiveUiStateStore
    private lateinit var liveAssistantStateStore: LiveAssistantStateStore
    private lateinit var onlineMeetingAudioStateStore: OnlineMeetingAudioStateStore
    private lateinit var voiceInterpretationStateStore: VoiceInterpretationStateStore
    private lateinit var liveAssistantPreferencesStore: LiveAssistantPreferencesStore
    private lateinit var voiceInterpretationPreferencesStore: VoiceInterpretationPreferencesStore
    private lateinit var mobileTranscriptStore: MobileTranscriptStore
    /**
     * Each single-thread executor runs its tasks one at a time, in the order they were submitted,
     * off the main thread. Keeping probing, input refresh and post-meeting work on separate
     * executors means a slow task of one kind does not hold up the others.
     */
    private val inputProbeExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val inputRefreshExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val postMeetingExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper, so anything posted here from an executor thread runs on the UI
     * thread, where views may be touched.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var inputProbeInProgress = false
    private var lastProbeSummary: String? = null
    private var probeFailureNotice: String? = null
    private var transcriptSessionId: String? = null
    private var mobileTranscriptStatus: String? = null
    private var mobileTranscriptText: String? = null
    private var mobileTranscriptionInProgress = false
    private var mobileFinalResultReady = false
    private var postMeetingAttemptedSessionId: String? = null
    private var postMeetingProcessingSessionId: String? = null

    private lateinit var inputCatalog: AudioInputCatalog
    private var inputRefreshGeneration = 0L
    private var receiverRegistered = false
    private var showHomeRequested = false
    private var liveSoftwareMuted = false
    private var clipGuardLive = false
    private var liveAssistantSnapshot = LiveAssistantSnapshot.idle()
    /**
     * Starts with both readiness flags false and a status that says the model is being checked, so
     * the first render reports neither the prompt model nor the translation download as ready.
     */
    private var liveModelPreparation = OnDeviceLiveModelPreparation(
        promptModelStatus = "Checking on-device model",
        promptReady = false,
        promptModelName = "on-device model",
        translationDownloadReady = false
    )
    /**
     * Defaults before any saved preferences apply: no labels, translation off, and "ja" as the
     * target tag, which also appears in TRANSLATION_LANGUAGES.
     */
    private var liveAssistantPreferences = LiveAssistantPreferences(
        labels = emptySet(),
        translationEnabled = false,
        targetLanguageTag = "ja"
    )
    /**
     * Defaults: the local speaker is on, others-only is off, the language is "ja", no voice is
     * picked (null), and rate and volume come from the class's own constants.
     */
    private var voiceInterpretationPreferences = VoiceInterpretationPreferences(
        localSpeakerEnabled = true,
        othersOnlyEnabled = false,
        languageTag = "ja",
        voiceId = null,
        speechRate = VoiceInterpretationPreferences.DEFAULT_SPEECH_RATE,
        volume = VoiceInterpretationPreferences.DEFAULT_VOLUME
    )
    private var voiceInterpretationSnapshot = VoiceInterpretationSnapshot.Idle
    private var onlineMeetingAudioSnapshot = OnlineMeetingAudioSnapshot.empty()
    private lateinit var liveUiSnapshot: LiveUiSnapshot
    private var voiceOptions: List<TextToSpeechVoiceOption> = emptyList()
    private var pendingMediaProjectionSessionId: String? = null
    private var pendingAudioImportSessionId: String? = null
    private var ignoreLiveAssistantCallbacks = false
    private var ignoreVoiceInterpretationCallbacks = false
    private var ignoreSettingsCallbacks = false
    private var captureStateUnreadable = false
    private lateinit var previousAnnouncedPhase: CapturePhase

    /**
     * View references are lateinit as well, so they must be bound before the first render. Any
     * runnable, receiver or callback below that touches a view needs them assigned first.
     */
    private lateinit var mainScroll: ScrollView
    private lateinit var controlDock: View
    private lateinit var stateLabel: TextView
    private lateinit var statusDetail: TextView
    private lateinit var errorMessage: TextView
    private lateinit var backgroundRecordingBanner: TextView
    private lateinit var meetingStageLabel: TextView

    private lateinit var beforeMeetingContainer: View
    private lateinit var liveWaveform: ProductWaveformView
    private lateinit var homeInputLevelMeter: ProductSegmentedLevelView
    private lateinit var homeInputLevelValue: TextView
    private lateinit var recordButton: Button
    private lateinit var noiseReductionSwitch: Switch
    private lateinit var noiseReductionReason: TextView
    private lateinit var historyButton: Button
    private lateinit var translationSetupButton: Button
    private lateinit var afterMeetingContainer: View
    private lateinit var resultsButton: Button
    private lateinit var shareButton: Button

    private lateinit var duringMeetingContainer: View
    private lateinit var liveStatusLabel: TextView
    private lateinit var softwareMuteButton: Button
    private lateinit var timerLabel: TextView
    private lateinit var sourceControlButton: Button
    private lateinit var liveTranscriptList: LinearLayout
    private lateinit var transcriptPreview: TextView
    private lateinit var liveTranscriptPreview: TextView
    private lateinit var liveInsightsStatusLabel: TextView
    private lateinit var liveInsightsPreview: TextView
    private lateinit var translationStatusLabel: TextView
    private lateinit var liveTranslationPreview: TextView
    private lateinit var translationPauseButton: Button
    private lateinit var translationCopyButton: Button
    private lateinit var pauseResumeButton: Button
    private lateinit var stopButton: Button
    private lateinit var moreActionsButton: Button

    private lateinit var voiceInterpretationStatusLabel: TextView
    private lateinit var voiceInterpretationEchoWarning: TextView
    private lateinit var voiceInterpretationEnabledSwitch: Switch
    private lateinit var voiceInterpretationSpeakerSwitch: Switch
    private lateinit var voiceInterpretationPauseButton: Button
    private lateinit var voiceInterpretationVoiceSpinner: Spinner
    private lateinit var voiceInterpretationRateLabel: TextView
    private lateinit var voiceInterpretationRateSeekBar: SeekBar
    private lateinit var voiceInterpretationVolumeLabel: TextView
    private lateinit var voiceInterpretationVolumeSeekBar: SeekBar

    private lateinit var recoveryMeetingContainer: View
    private lateinit var recoveryExplanation: TextView
    private lateinit var finalizeRecoveryButton: Button
    private lateinit var recoverButton: Button

    private lateinit var activeActions: View
    private lateinit var permissionButton: Button
    private lateinit var notificationButton: Button
    private lateinit var permissionStatus: TextView

    private lateinit var advancedToggleButton: Button
    private lateinit var advancedDetailsPanel: View
    private lateinit var liveAvailability: TextView
    private lateinit var onlineMeetingAudioStatusLabel: TextView
    private lateinit var onlineMeetingAudioConsentButton: Button
    private lateinit var onlineMeetingAudioImportButton: Button
    private lateinit var onlineMeetingAudioStopButton: Button
    private lateinit var djiHardwareStatus: TextView
    private lateinit var refreshDevicesButton: Button
    private lateinit var levelPanel: View
    private lateinit var leftLevel: ProgressBar
    private lateinit var rightLevel: ProgressBar
    private lateinit var inputSpinner: Spinner
    private lateinit var formatProbeStatus: TextView
    private lateinit var handoffStatus: TextView
    private lateinit var connectionSummary: TextView
    private lateinit var deviceDetail: TextView

    private lateinit var settingsToggleButton: Button
    private lateinit var settingsPanel: View
    private lateinit var settingsScrim: View
    private lateinit var settingsCloseButton: Button
    private lateinit var settingsLockReason: TextView
    private lateinit var channelCheckButton: Button
    private lateinit var autoChannelButton: Button
    private lateinit var monoChannelButton: Button
    private lateinit var stereoChannelButton: Button
    private lateinit var channelModeSpinner: Spinner
    private lateinit var gainValueLabel: TextView
    private lateinit var gainSeekBar: SeekBar
    private lateinit var liveBackButton: Button
    private lateinit var liveAsrSetupButton: Button
    private lateinit var translationOnlyButton: Button
    private lateinit var sourceAndTranslationButton: Button
    private lateinit var translationLanguageSpinner: Spinner
    private lateinit var channelCheck: ChannelCheckRunner
    private lateinit var channelDialog: AlertDialog
    private lateinit var finalResultStore: FinalResultStore
    private lateinit var finalResultIngestionController: FinalResultIngestionController
    /**
     * Like the stores, this list must be assigned before it is read; an empty list is a valid
     * value, but an unassigned field throws.
     */
    private lateinit var inputs: List<AudioInputDescriptor>
    private var settingsExpanded = false
    /**
     * Nullable view held alongside the settings panel fields; null means no view is held.
     */
    private var settingsReturnFocus: View? = null
    private var advancedDetailsExpanded = false
    private var noiseSuppressionUnavailableFingerprint: String? = null

    private val noiseCapability by lazy { NoiseSuppressionCapability(this) }
    /**
     * Re-renders the state and normalizes the selected input, then posts itself again 250 ms
     * later, which is four passes per second. Each step is wrapped in runCatching, so a failure in
     * renderState neither skips normalizeSelectedInput nor stops the repost. The loop only ends
     * when its callbacks are removed from mainHandler, and posting it twice would start two loops.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            runCatching { renderState() }
            runCatching { normalizeSelectedInput() }
            mainHandler.postDelayed(this, 250L)
        }
    }

    /**
     * Zeroes both channel level bars, sets the prompt text, and renders the meeting surfaces. It
     * touches views, so it has to run on the main thread after the views are bound.
     */
    private val inputLevelIdleRunnable = Runnable {
        leftLevel.progress = 0
        rightLevel.progress = 0
        mobileTranscriptStatus = "Press Record to see live meeting text and translation here."
        renderMeetingSurfaces()
    }

    /**
     * A null intent or a missing extra reads as false for both flags. Mute is applied first and
     * clip guard stored second, so the single renderState call at the end sees both new values.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            applyMuteState(intent?.getBooleanExtra(
                SharedAudioCaptureService.EXTRA_MUTED,
                false
            ) ?: false)
            // Stored as a plain field rather than applied, so it only reaches the screen through
            // the renderState call that follows or the next timer pass.
            clipGuardLive = intent?.getBooleanExtra(
                SharedAudioCaptureService.EXTRA_CLIP_GUARD_LIVE,
                false
            ) ?: false
            renderState()
        }
    }

    /**
     * Added and removed devices are handled the same way: the arrays are ignored and a full
     * refresh with autoAdopt set is scheduled, so every device change rescans all inputs.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            scheduleInputsRefresh(autoAdopt = true)
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            scheduleInputsRefresh(autoAdopt = true)
        }
    }

    /**
     * Caps on how many items of each kind are shown at once; changing a value changes only that
     * one count.
     */
    private companion object {
        const val MAX_VISIBLE_EVIDENCE = 2
        const val MAX_VISIBLE_INSIGHTS = 6
        const val MAX_VISIBLE_LIVE_SEGMENTS = 6
        const val MAX_VISIBLE_TRANSLATIONS = 6
        /**
         * The three request codes are distinct values, 7301 to 7303, so results that come back to
         * this activity can be told apart by code alone; a new code must not reuse one of them.
         */
        const val REQUEST_AUDIO_ONLY_IMPORT = 7303
        const val REQUEST_AUDIO_PERMISSION = 7301
        const val REQUEST_MEDIA_PROJECTION = 7302

        /**
         * Each entry pairs a display label with a language tag, and list order is the order the
         * entries are kept in. The default tag "ja" in both preference objects matches an entry
         * here.
         */
        val TRANSLATION_LANGUAGES = listOf(
            TranslationLanguageChoice("English", "en"),
            TranslationLanguageChoice("\u65e5\u672c\u8a9e", "ja"),
            TranslationLanguageChoice("\u4e2d\u6587\uff08\u7b80\u4f53\uff09", "zh-Hans"),
            TranslationLanguageChoice("\ud55c\uad6d\uc5b4", "ko"),
            TranslationLanguageChoice("Espa\u00f1ol", "es"),
            TranslationLanguageChoice("Fran\u00e7ais", "fr"),
            TranslationLanguageChoice("Deutsch", "de")
        )
    }
}
