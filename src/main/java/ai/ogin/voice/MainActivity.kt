/*
 * Main screen of the voice app: it holds the capture, transcript, live-assistant, interpretation
 * and online-audio stores, the on-device model and translation helpers, and every view it shows or
 * updates. Work runs on three single-thread executors and comes back to the UI through a
 * main-looper handler. A self-reposting timer refreshes the elapsed time twice a second. A
 * broadcast receiver feeds in levels, mute and clip-guard flags and state changes, and an
 * audio-device callback starts an input refresh whenever devices come or go.
 */
package ai.ogin.voice

import ai.ogin.voice.account.AccountActivity
import ai.ogin.voice.capture.AndroidNoiseSuppression
import ai.ogin.voice.capture.ArtifactIntegrity
import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.AudioCaptureEngine
import ai.ogin.voice.capture.AudioInputCatalog
import ai.ogin.voice.capture.AudioInputDescriptor
import ai.ogin.voice.capture.AudioRouteController
import ai.ogin.voice.capture.AudioRouteException
import ai.ogin.voice.capture.CaptureChannelMode
import ai.ogin.voice.capture.CaptureFailureReason
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CapturePreferences
import ai.ogin.voice.capture.CaptureSettingsStore
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.ChannelCheckClassification
import ai.ogin.voice.capture.ChannelCheckFailure
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.capture.HandoffFileProvider
import ai.ogin.voice.capture.InputSelectionPolicy
import ai.ogin.voice.capture.NoiseSuppressionCapability
import ai.ogin.voice.capture.RecordingForegroundService
import ai.ogin.voice.capture.SafeCaptureException
import ai.ogin.voice.capture.SuccessfulInputStore
import ai.ogin.voice.capture.capturePreferences
import ai.ogin.voice.dictionary.DictionaryActivity
import ai.ogin.voice.finalresults.FinalResultIngestionController
import ai.ogin.voice.finalresults.FinalResultIngestionFailure
import ai.ogin.voice.finalresults.FinalResultIngestionOutcome
import ai.ogin.voice.finalresults.FinalResultStore
import ai.ogin.voice.finalresults.OnDevicePostMeetingFinalProcessor
import ai.ogin.voice.history.MeetingDetailActivity
import ai.ogin.voice.history.MeetingHistoryActivity
import ai.ogin.voice.interpretation.TextToSpeechCapabilityStatus
import ai.ogin.voice.interpretation.TextToSpeechVoiceOption
import ai.ogin.voice.interpretation.VoiceInterpretationPreferences
import ai.ogin.voice.interpretation.VoiceInterpretationPreferencesStore
import ai.ogin.voice.interpretation.VoiceInterpretationSnapshot
import ai.ogin.voice.interpretation.VoiceInterpretationStateStore
import ai.ogin.voice.interpretation.VoiceInterpretationStatus
import ai.ogin.voice.interpretation.VoiceOutputRoute
import ai.ogin.voice.live.AndroidOnDeviceLiveModelManager
import ai.ogin.voice.live.LiveUiSnapshot
import ai.ogin.voice.live.LiveUiStateStore
import ai.ogin.voice.live.LiveUiStatus
import ai.ogin.voice.live.OnDeviceLiveModelPreparation
import ai.ogin.voice.liveinsights.LiveAssistantPreferences
import ai.ogin.voice.liveinsights.LiveAssistantPreferencesStore
import ai.ogin.voice.liveinsights.LiveAssistantPresentation
import ai.ogin.voice.liveinsights.LiveAssistantPresenter
import ai.ogin.voice.liveinsights.LiveAssistantReducer
import ai.ogin.voice.liveinsights.LiveAssistantSnapshot
import ai.ogin.voice.liveinsights.LiveAssistantStateStore
import ai.ogin.voice.liveinsights.LiveInsightProviderKind
import ai.ogin.voice.liveinsights.LiveTranslationStatus
import ai.ogin.voice.liveinsights.LiveTranslationViewMode
import ai.ogin.voice.liveinsights.SystemTranslationProvider
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioSnapshot
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioStateStore
import ai.ogin.voice.onlineaudio.PlaybackImportStatus
import ai.ogin.voice.onlineaudio.PlaybackLiveStatus
import ai.ogin.voice.transcription.MobileTranscriptArtifact
import ai.ogin.voice.transcription.MobileTranscriptStore
import ai.ogin.voice.transcription.OnDeviceTranscriber
import ai.ogin.voice.transcription.OnDeviceTranscriptUpdate
import ai.ogin.voice.ui.ProductLayoutPolicy
import ai.ogin.voice.ui.ProductSegmentedLevelView
import ai.ogin.voice.ui.ProductWaveformView
import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Insets
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.max

/**
 * Besides being the activity, it also acts as the ChannelCheckRunner listener, so channel-check
 * results come back through this same object and its fields.
 *
 * The activity is also the ChannelCheckRunner listener, and onCreate passes it as both constructor
 * arguments of the runner.
 *
 * Implements ChannelCheckRunner.Listener, so a ChannelCheckRunner can report back to this
 * activity.
 *
 * Also acts as the listener for ChannelCheckRunner, which the channel check button starts through
 * startChannelCheck.
 *
 * Also acts as the ChannelCheckRunner listener; render reads inputProbeInProgress and
 * lastProbeSummary to lock inputs and show probe text.
 */
class MainActivity : Activity(), ChannelCheckRunner.Listener {
    /**
     * Each lateinit store must be assigned before it is first read; reading one earlier throws
     * UninitializedPropertyAccessException instead of returning null.
     *
     * All lateinit fields are assigned in onCreate, so no callback may read them before onCreate
     * has run.
     */
    private lateinit var store: AtomicCaptureStore
    private lateinit var successfulInputStore: SuccessfulInputStore
    private lateinit var captureSettingsStore: CaptureSettingsStore
    /**
     * The Lazy delegate is kept separately so that onDestroy can ask isInitialized() and release
     * the transcriber only if something used it, instead of building it just to destroy it.
     *
     * Built on first access with the activity as context, so code that never transcribes never
     * creates a transcriber; lazy's default mode makes the creation synchronized.
     */
    private val onDeviceTranscriberDelegate = lazy { OnDeviceTranscriber(this) }
    private val onDeviceTranscriber by onDeviceTranscriberDelegate
    private val liveModelManagerDelegate = lazy { AndroidOnDeviceLiveModelManager(this) }
    private val liveModelManager by liveModelManagerDelegate
    private val systemTranslationProviderDelegate = lazy { SystemTranslationProvider(this) }
    private val systemTranslationProvider by systemTranslationProviderDelegate
    private lateinit var liveUiStore: LiveUiStateStore
    private lateinit var liveAssistantStateStore: LiveAssistantStateStore
    private lateinit var onlineMeetingAudioStateStore: OnlineMeetingAudioStateStore
    private lateinit var voiceInterpretationStateStore: VoiceInterpretationStateStore
    /**
     * Persists live assistant preferences. The translation pause button writes to it directly.
     */
    private lateinit var liveAssistantPreferencesStore: LiveAssistantPreferencesStore
    private lateinit var voiceInterpretationPreferencesStore: VoiceInterpretationPreferencesStore
    private lateinit var mobileTranscriptStore: MobileTranscriptStore
    /**
     * Each single-thread executor runs its tasks one at a time, in the order they were submitted,
     * off the main thread. Keeping probing, input refresh and post-meeting work on separate
     * executors means a slow task of one kind does not hold up the others.
     *
     * Each executor runs its own tasks one at a time, in submission order. The three queues are
     * independent, so a slow task on one does not delay the others.
     *
     * Each single-thread executor runs its own kind of work one task at a time away from the main
     * thread, and onDestroy shuts all three down with shutdownNow.
     *
     * Having only one worker thread, together with the inputProbeInProgress check, means at most
     * one probe runs at a time.
     */
    private val inputProbeExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * With a single thread, refresh jobs run one at a time in the order they were submitted;
     * results from stale jobs are still discarded by the generation check.
     */
    private val inputRefreshExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * A single worker thread, so post-meeting jobs run one at a time, in the order they were
     * submitted.
     */
    private val postMeetingExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper, so anything posted here from an executor thread runs on the UI
     * thread, where views may be touched.
     *
     * Posted runnables write to views, so they go through the main looper.
     *
     * The handler is bound to the main looper, so the timer, the idle check and the audio-device
     * callbacks all run on the UI thread.
     *
     * Bound to the main looper so posted runnables touch views on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Stays true from the moment a probe is queued until its result is handled on the UI thread,
     * and startRecording refuses to start while it is set.
     */
    private var inputProbeInProgress = false
    /**
     * Probe result text; while non-null it replaces the requested-format label.
     */
    private var lastProbeSummary: String? = null
    /**
     * Shown as the error text only when the snapshot carries no error code, and also passed to the
     * presenter as probeFailed.
     */
    private var probeFailureNotice: String? = null
    /**
     * The session described by the fields below; comparing it with snapshot ids detects a new
     * session and drops late callbacks.
     */
    private var transcriptSessionId: String? = null
    private var mobileTranscriptStatus: String? = null
    private var mobileTranscriptText: String? = null
    /**
     * Blocks a second transcription from starting while updates for the first are still arriving.
     */
    private var mobileTranscriptionInProgress = false
    private var mobileFinalResultReady = false
    private var postMeetingAttemptedSessionId: String? = null
    /**
     * Cleared when the background job ends, unlike the attempted id, which stays until the session
     * changes, so each session gets at most one post-meeting attempt.
     */
    private var postMeetingProcessingSessionId: String? = null
    private lateinit var inputCatalog: AudioInputCatalog
    /**
     * onDestroy increments this counter just before it stops the refresh executor.
     *
     * Each refresh increments this and keeps its own copy. For example, if refresh 3 is still
     * loading when refresh 4 starts, refresh 3's result finds 3 != 4 and is ignored.
     */
    private var inputRefreshGeneration = 0L
    /**
     * Set only after registerStateReceiver has called registerReceiver.
     */
    private var receiverRegistered = false
    /**
     * Set to true only by the live back button and the source control button, and cleared by the
     * record button and the banner; it is passed with the capture phase to
     * ProductNavigationPolicy.activeCaptureContinuesBehindHome.
     */
    private var showHomeRequested = false
    /**
     * Overwritten by every CAPTURE_LEVEL_CHANGED broadcast. Stays false until the first one
     * arrives.
     *
     * Local mute flag, ORed with the snapshot's flag when choosing the mute menu label.
     */
    private var liveSoftwareMuted = false
    /**
     * Chooses which clip-guard suffix the gain label shows.
     */
    private var clipGuardLive = false
    /**
     * Holds the state as loaded, before any reset or preference update; it is null when nothing is
     * stored or the load threw.
     *
     * These snapshots stay null until a LIVE_STATE_CHANGED broadcast carries a session id. A
     * failed load also sets them to null.
     */
    private var liveAssistantSnapshot: LiveAssistantSnapshot? = null
    /**
     * Starts as Idle, so until it changes the render adds no preparation message and the button
     * shows its default label.
     */
    private var liveModelPreparation: OnDeviceLiveModelPreparation = OnDeviceLiveModelPreparation.Idle
    /**
     * Read on every render and passed into LiveAssistantReducer, so a preference change takes
     * effect on the next render even when the stored state predates it.
     *
     * Current live assistant preferences. They hold the target language for the spinner and setup
     * button and the translation pause flag.
     *
     * The methods here replace this with copy() rather than mutating it, and compare against it to
     * skip saves that would change nothing.
     */
    private var liveAssistantPreferences: LiveAssistantPreferences = LiveAssistantPreferences()
    /**
     * updateVoiceInterpretationPreferences restores the previous value here when saving fails, so
     * memory matches what was last stored.
     *
     * Source of every `copy` in the voice listeners, so each change keeps the fields it does not
     * touch.
     */
    private var voiceInterpretationPreferences = VoiceInterpretationPreferences()
    private var voiceInterpretationSnapshot: VoiceInterpretationSnapshot? = null
    /**
     * Last playback snapshot that renderOnlineMeetingAudio resolved. It is null when there is no
     * capture session or the load failed.
     */
    private var onlineMeetingAudioSnapshot: OnlineMeetingAudioSnapshot? = null
    /**
     * Cache of the last live snapshot loaded from liveUiStore; it is reloaded only when the
     * capture session id changes.
     *
     * Most recent live snapshot. The setup button reads only its `languageTag` from it, as the
     * source language.
     */
    private var liveUiSnapshot: LiveUiSnapshot? = null
    /**
     * Named voices for the voice spinner. Spinner position n maps to `voiceOptions[n - 1]`.
     *
     * Lines up with the spinner entries shifted by one: position 0 is the automatic entry and
     * position n is voiceOptions[n - 1].
     */
    private var voiceOptions: List<TextToSpeechVoiceOption> = emptyList()
    /**
     * The 7302 and 7303 branches of onActivityResult read these ids and set them to null at
     * once, so a second result cannot match the same id.
     *
     * Session id recorded just before the consent screen is launched; it is reset to null when
     * that launch throws.
     */
    private var pendingMediaProjectionSessionId: String? = null
    /**
     * Session id recorded just before the file picker is launched; it is reset to null when that
     * launch throws.
     */
    private var pendingAudioImportSessionId: String? = null
    /**
     * While true, the translation language spinner listener does not call
     * `updateLiveAssistantPreferences`.
     */
    private var ignoreLiveAssistantCallbacks = false
    /**
     * While true, every voice interpretation listener returns without updating preferences.
     *
     * Set to true only while renderVoiceInterpretation writes widget state. Handlers that check it
     * can skip the changes the redraw itself causes.
     */
    private var ignoreVoiceInterpretationCallbacks = false
    /**
     * True while code writes values into the controls, so their listeners do not report those
     * writes as setting changes.
     *
     * Held true while render writes the settings widgets itself, so code that checks it can tell
     * those writes from user edits.
     *
     * Set only while the probe failure handler turns the noise reduction switch off from code, so
     * settings callbacks can tell that change apart from one the user made.
     */
    private var ignoreSettingsCallbacks = false
    /**
     * When true, render stops after the permission UI and draws only the unreadable-state view.
     *
     * Set to true when the last load through safeLoadCurrent threw, and reset to false by the next
     * load that succeeds.
     */
    private var captureStateUnreadable = false
    /**
     * Starts null, so the first render always announces the state label.
     */
    private var previousAnnouncedPhase: CapturePhase? = null
    /**
     * View references are lateinit as well, so they must be bound before the first render. Any
     * runnable, receiver or callback below that touches a view needs them assigned first.
     *
     * Status texts for the meeting header. Like every lateinit field below, reading one before
     * bindViews has assigned it throws UninitializedPropertyAccessException.
     */
    private lateinit var connectionSummary: TextView
    private lateinit var meetingStageLabel: TextView
    private lateinit var stateLabel: TextView
    private lateinit var timerLabel: TextView
    private lateinit var statusDetail: TextView
    private lateinit var errorMessage: TextView
    /**
     * Microphone permission and input device selection controls.
     */
    private lateinit var permissionStatus: TextView
    private lateinit var permissionButton: Button
    private lateinit var inputSpinner: Spinner
    private lateinit var refreshDevicesButton: Button
    private lateinit var deviceDetail: TextView
    /**
     * Recording, live transcript, translation, voice interpretation, meeting audio, insights and
     * recovery controls. The four stage containers hold the before, during, after and recovery
     * views of a meeting.
     */
    private lateinit var recordButton: Button
    private lateinit var activeActions: View
    private lateinit var pauseResumeButton: Button
    private lateinit var stopButton: Button
    private lateinit var moreActionsButton: Button
    private lateinit var liveAvailability: TextView
    private lateinit var liveStatusLabel: TextView
    private lateinit var liveTranscriptPreview: TextView
    private lateinit var translationLanguageSpinner: Spinner
    private lateinit var sourceAndTranslationButton: Button
    private lateinit var translationOnlyButton: Button
    private lateinit var translationStatusLabel: TextView
    private lateinit var translationSetupButton: Button
    private lateinit var translationPauseButton: Button
    private lateinit var translationCopyButton: Button
    private lateinit var liveTranslationPreview: TextView
    private lateinit var liveAsrSetupButton: Button
    private lateinit var liveTranscriptList: LinearLayout
    private lateinit var voiceInterpretationEnabledSwitch: Switch
    private lateinit var voiceInterpretationStatusLabel: TextView
    private lateinit var voiceInterpretationPauseButton: Button
    private lateinit var voiceInterpretationVoiceSpinner: Spinner
    private lateinit var voiceInterpretationRateSeekBar: SeekBar
    private lateinit var voiceInterpretationRateLabel: TextView
    private lateinit var voiceInterpretationVolumeSeekBar: SeekBar
    private lateinit var voiceInterpretationVolumeLabel: TextView
    private lateinit var voiceInterpretationSpeakerSwitch: Switch
    private lateinit var voiceInterpretationEchoWarning: TextView
    private lateinit var onlineMeetingAudioStatusLabel: TextView
    private lateinit var onlineMeetingAudioConsentButton: Button
    private lateinit var onlineMeetingAudioStopButton: Button
    private lateinit var onlineMeetingAudioImportButton: Button
    private lateinit var liveInsightsStatusLabel: TextView
    private lateinit var liveInsightsPreview: TextView
    private lateinit var recoveryExplanation: TextView
    private lateinit var softwareMuteButton: Button
    private lateinit var recoverButton: Button
    private lateinit var finalizeRecoveryButton: Button
    private lateinit var liveBackButton: Button
    private lateinit var notificationButton: Button
    private lateinit var backgroundRecordingBanner: TextView
    private lateinit var transcriptPreview: TextView
    /**
     * mainScroll and controlDock are also read by both layout methods, which pad and resize them
     * directly.
     */
    private lateinit var beforeMeetingContainer: View
    private lateinit var duringMeetingContainer: View
    private lateinit var afterMeetingContainer: View
    private lateinit var recoveryMeetingContainer: View
    private lateinit var mainScroll: ScrollView
    private lateinit var controlDock: View
    /**
     * Level meters: the stereo bars, the live waveform and the segmented meter on the home area
     * with its numeric label.
     */
    private lateinit var levelPanel: View
    private lateinit var leftLevel: ProgressBar
    private lateinit var rightLevel: ProgressBar
    private lateinit var liveWaveform: ProductWaveformView
    private lateinit var homeInputLevelMeter: ProductSegmentedLevelView
    private lateinit var homeInputLevelValue: TextView
    /**
     * Handoff status, sharing and the channel check trigger.
     */
    private lateinit var handoffStatus: TextView
    private lateinit var shareButton: Button
    private lateinit var channelCheckButton: Button
    /**
     * Navigation buttons, the settings sheet with its scrim, and the capture format choices.
     */
    private lateinit var settingsToggleButton: Button
    private lateinit var sourceControlButton: Button
    private lateinit var resultsButton: Button
    private lateinit var historyButton: Button
    private lateinit var settingsCloseButton: Button
    private lateinit var settingsScrim: View
    private lateinit var settingsPanel: View
    private lateinit var advancedToggleButton: Button
    private lateinit var advancedDetailsPanel: View
    private lateinit var channelModeSpinner: Spinner
    private lateinit var autoChannelButton: Button
    private lateinit var monoChannelButton: Button
    private lateinit var stereoChannelButton: Button
    private lateinit var formatProbeStatus: TextView
    /**
     * Gain slider and its value readout.
     */
    private lateinit var gainSeekBar: SeekBar
    private lateinit var gainValueLabel: TextView
    /**
     * Noise reduction toggle plus texts explaining why it or other settings are unavailable.
     */
    private lateinit var noiseReductionSwitch: Switch
    private lateinit var noiseReductionReason: TextView
    private lateinit var settingsLockReason: TextView
    private lateinit var djiHardwareStatus: TextView
    private lateinit var channelCheck: ChannelCheckRunner
    /**
     * Holds the progress dialog so that onPrompt can rewrite its text and onComplete or onFailure
     * can dismiss it before showing their own dialog.
     */
    private var channelDialog: AlertDialog? = null
    private lateinit var finalResultStore: FinalResultStore
    private lateinit var finalResultIngestionController: FinalResultIngestionController
    private var inputs: List<AudioInputDescriptor> = emptyList()
    /**
     * Read when entering the DURING stage, so an open settings panel gets closed then.
     */
    private var settingsExpanded = false
    /**
     * Nullable view held alongside the settings panel fields; null means no view is held.
     *
     * View that gets focus back when the overlay closes; it is cleared afterwards so no stale view
     * is kept.
     */
    private var settingsReturnFocus: View? = null
    private var advancedDetailsExpanded = false
    /**
     * Fingerprint of the input on which noise suppression could not be enabled; null means no
     * input is blocked.
     *
     * Set from a snapshot reporting NOISE_SUPPRESSION_UNAVAILABLE together with a device
     * fingerprint.
     *
      * Holds the fingerprint of the input whose probe reported noise suppression as unavailable,
      * and is cleared as soon as a different input is selected.
      */
    private var noiseSuppressionUnavailableFingerprint: String? = null
    private val noiseCapability: NoiseSuppressionCapability by lazy { AndroidNoiseSuppression.capability() }

    /*
     * The main screen's state holder: it keeps lazily created on-device services, single-thread
     * executors, view references and per-session snapshots loaded from state stores. Capture
     * broadcasts arrive at stateReceiver, which either updates the level meters directly or reloads
     * snapshots by session id and then calls render with safeLoadCurrent(). Main-thread timers keep
     * the elapsed-time label current and blank the meters when level updates stop arriving. Audio
     * device additions and removals both lead to refreshInputs().
     */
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

    /*
     * The main screen links the capture, transcript, final-result, live-assistant, interpretation and
     * online-meeting-audio stores to one UI and keeps that UI in step with RecordingForegroundService.
     * The status is refreshed from three sources: the timer, the broadcast receiver and the
     * audio-device callbacks that re-scan the inputs. Heavy helpers are built lazily, and onDestroy releases only the ones that
     * were actually created. Results for the permission, the screen-audio consent and the audio import
     * are checked against a pending session id and the current capture phase, and a result that no
     * longer matches is dropped.
     */
    /**
     * The shared AtomicCaptureStore is created first because the transcript store, the
     * final-result store and the ingestion controller all wrap it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = AtomicCaptureStore(this)
        mobileTranscriptStore = MobileTranscriptStore(store)
        finalResultStore = FinalResultStore(store)
        finalResultIngestionController = FinalResultIngestionController(store, finalResultStore)
        liveUiStore = LiveUiStateStore(this)
        liveAssistantPreferencesStore = LiveAssistantPreferencesStore(this)
        liveAssistantStateStore = LiveAssistantStateStore(this)
        liveAssistantPreferences = liveAssistantPreferencesStore.load()
        voiceInterpretationPreferencesStore = VoiceInterpretationPreferencesStore(this)
        voiceInterpretationStateStore = VoiceInterpretationStateStore(this)
        // If loading fails, default preferences are used, so bad stored data does not stop
        // the activity from starting.
        voiceInterpretationPreferences = runCatching {
            voiceInterpretationPreferencesStore.load()
        }.getOrDefault(VoiceInterpretationPreferences())
        onlineMeetingAudioStateStore = OnlineMeetingAudioStateStore(this)
        inputCatalog = AudioInputCatalog(this)
        successfulInputStore = SuccessfulInputStore(this)
        captureSettingsStore = CaptureSettingsStore(this)
        channelCheck = ChannelCheckRunner(this, this)
        // The views are bound before the configure steps and the action bindings that follow.
        bindViews()
        configureResponsiveFixedControls()
        configureSystemBarInsets()
        configureVisualFallbacks()
        configureSettingsUi()
        configureLiveAssistantUi()
        configureVoiceInterpretationUi()
        configureOnlineMeetingAudioUi()
        bindActions()
        registerStateReceiver()
        // The callback is registered with mainHandler, so the device-change notifications arrive
        // on the main thread.
        getSystemService(AudioManager::class.java).registerAudioDeviceCallback(audioDeviceCallback, mainHandler)
    }

    override fun onResume() {
        super.onResume()
        // A session whose service stopped beating while the activity was in the background is
        // marked for recovery here, and the inputs or the permission may have changed meanwhile.
        refreshInputs(markInterruptedSessionForRecovery = true)
        // The callback is removed before it is posted so that only one timer chain runs. Without
        // this, each resume would add another tick.
        mainHandler.removeCallbacks(timerRunnable)
        mainHandler.post(timerRunnable)
    }

    override fun onPause() {
        // Stopping the tick while paused avoids UI updates when the screen is not visible, and
        // onResume restarts it.
        mainHandler.removeCallbacks(timerRunnable)
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When the settings panel is expanded, Back closes the panel instead of leaving the
        // screen.
        if (settingsExpanded) closeSettingsPanel() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Posted runnables are cancelled first, so none of them fires after the helpers below are
        // closed.
        mainHandler.removeCallbacks(timerRunnable)
        mainHandler.removeCallbacks(inputLevelIdleRunnable)
        channelCheck.close()
        if (onDeviceTranscriberDelegate.isInitialized()) onDeviceTranscriber.destroy()
        if (liveModelManagerDelegate.isInitialized()) liveModelManager.close()
        if (systemTranslationProviderDelegate.isInitialized()) systemTranslationProvider.close()
        inputProbeExecutor.shutdownNow()
        // The counter is incremented before the refresh executor is shut down.
        inputRefreshGeneration += 1
        inputRefreshExecutor.shutdownNow()
        postMeetingExecutor.shutdownNow()
        channelDialog?.dismiss()
        getSystemService(AudioManager::class.java).unregisterAudioDeviceCallback(audioDeviceCallback)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag guards the call.
        if (receiverRegistered) unregisterReceiver(stateReceiver)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // For 7301, the UI and the input list are refreshed whether the permission was granted or
        // not.
        if (requestCode == 7301) {
            updatePermissionUi()
            refreshInputs()
            // Once the permission is granted, no dialog is needed.
            if (hasAudioPermission()) return
            // Denied without a rationale to show: only the system settings can grant it now.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) showPermissionSettingsDialog()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // This branch handles the consent result for capturing audio played on the device.
            7302 -> {
                val expectedSessionId = pendingMediaProjectionSessionId
                pendingMediaProjectionSessionId = null
                val current = safeLoadCurrent()
                // The result is used only for the same session and only while it is still
                // RECORDING. For example, if the pending id is "A" but the current session is "B",
                // the label reports that nothing was started and no command is sent.
                if (
                    expectedSessionId == null ||
                    current == null ||
                    current.sessionId != expectedSessionId ||
                    current.phase != CapturePhase.RECORDING
                ) {
                    onlineMeetingAudioStatusLabel.text =
                        "同意結果を受け取る前に録音状態が変わったため、端末再生音声の取得は開始していません。"
                    return
                }
                // A granted result forwards the result code and the data Intent to the service. If
                // the service cannot be started, only the label changes.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    runCatching {
                        startService(
                            RecordingForegroundService.onlineMeetingAudioConsentCommand(
                                this,
                                expectedSessionId,
                                resultCode,
                                data,
                            ),
                        )
                    }.onFailure {
                        onlineMeetingAudioStatusLabel.text =
                            "端末再生音声の取得を開始できませんでした。通常のマイク録音は継続します。"
                    }
                } else {
                    // A refused or cancelled consent is still reported to the service for that
                    // session, and a failure to start the service is ignored because the label
                    // explains the outcome.
                    runCatching {
                        startService(
                            RecordingForegroundService.onlineMeetingAudioConsentDeniedCommand(
                                this,
                                expectedSessionId,
                            ),
                        )
                    }
                    onlineMeetingAudioStatusLabel.text =
                        "Androidの同意がないため端末再生音声は取得していません。通常のマイク録音は継続します。"
                }
            }

            // This branch handles the picker result for importing audio into the current session.
            7303 -> {
                val expectedSessionId = pendingAudioImportSessionId
                pendingAudioImportSessionId = null
                val current = safeLoadCurrent()
                // All five checks must hold: the picker returned OK, a session was pending, the
                // URI uses the content scheme, the session ids match, and the phase is RECORDING
                // or PAUSED, so a paused session can still accept an import.
                val validations = listOf(
                resultCode == Activity.RESULT_OK,
                expectedSessionId != null,
                data?.data?.scheme == "content",
                current?.sessionId == expectedSessionId,
                current?.phase in setOf(CapturePhase.RECORDING, CapturePhase.PAUSED),
                )
                val importUri = data?.data
                if (
                    validations.all { it } &&
                    importUri != null
                ) {
                    // Keep read access across restarts only when the picker granted a persistable read permission.
                    val permissionFlags = data!!.flags and
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    // Both the read bit and the persistable bit must have been granted before a
                    // persistable permission is requested.
                    if (
                        (permissionFlags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0 &&
                        (permissionFlags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0
                    ) {
                        // takePersistableUriPermission can throw a SecurityException. A failure
                        // here is ignored, and the import still starts with the grant that came
                        // with the result.
                        runCatching { contentResolver.takePersistableUriPermission(importUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                    }
                    runCatching {
                        startService(
                            RecordingForegroundService.onlineMeetingAudioImportCommand(
                                this,
                                expectedSessionId!!,
                                importUri,
                            ),
                        )
                    }.onFailure {
                        onlineMeetingAudioStatusLabel.text =
                            "選択したメディアから音声だけを取り込めませんでした。マイク録音は継続します。"
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    onlineMeetingAudioStatusLabel.text =
                        "選択結果を安全に引き継げなかったため、音声は取り込んでいません。マイク録音は継続します。"
                }
            }
        }
    }

    /*
     * Hosts the app's single screen and adapts its fixed controls to screen size, font scale,
     * orientation and system insets. bindViews caches every view the activity touches into lateinit
     * fields. configureResponsiveFixedControls rewrites layout parameters once from a
     * ProductLayoutPolicy result. configureSystemBarInsets installs a listener that reapplies padding
     * and margins on every inset pass. The cached fields must be bound before the other two run, and
     * configureSystemBarInsets snapshots whatever paddings and margins exist when it is called, so any
     * layout changes meant to be part of that base must come first.
     */
    /**
     * Looks up each view by id in the current content view, so it needs the content view already
     * set. A missing id yields null, which Kotlin rejects with a NullPointerException when it is
     * stored in a non-null field. A view of the wrong class fails with a ClassCastException at the
     * same point.
     */
    private fun bindViews() {
        mainScroll = findViewById(R.id.mainScroll)
        controlDock = findViewById(R.id.controlDock)
        connectionSummary = findViewById(R.id.connectionSummary)
        meetingStageLabel = findViewById(R.id.meetingStageLabel)
        stateLabel = findViewById(R.id.stateLabel)
        beforeMeetingContainer = findViewById(R.id.beforeMeetingContainer)
        duringMeetingContainer = findViewById(R.id.duringMeetingContainer)
        afterMeetingContainer = findViewById(R.id.afterMeetingContainer)
        recoveryMeetingContainer = findViewById(R.id.recoveryMeetingContainer)
        liveAvailability = findViewById(R.id.liveAvailability)
        liveAsrSetupButton = findViewById(R.id.liveAsrSetupButton)
        liveStatusLabel = findViewById(R.id.liveStatusLabel)
        liveTranscriptPreview = findViewById(R.id.liveTranscriptPreview)
        liveTranscriptList = findViewById(R.id.liveTranscriptList)
        translationLanguageSpinner = findViewById(R.id.translationLanguageSpinner)
        sourceAndTranslationButton = findViewById(R.id.sourceAndTranslationButton)
        translationOnlyButton = findViewById(R.id.translationOnlyButton)
        translationStatusLabel = findViewById(R.id.translationStatusLabel)
        translationSetupButton = findViewById(R.id.translationSetupButton)
        translationPauseButton = findViewById(R.id.translationPauseButton)
        translationCopyButton = findViewById(R.id.translationCopyButton)
        liveTranslationPreview = findViewById(R.id.liveTranslationPreview)
        voiceInterpretationEnabledSwitch = findViewById(R.id.voiceInterpretationEnabledSwitch)
        voiceInterpretationStatusLabel = findViewById(R.id.voiceInterpretationStatusLabel)
        voiceInterpretationPauseButton = findViewById(R.id.voiceInterpretationPauseButton)
        voiceInterpretationVoiceSpinner = findViewById(R.id.voiceInterpretationVoiceSpinner)
        voiceInterpretationRateSeekBar = findViewById(R.id.voiceInterpretationRateSeekBar)
        voiceInterpretationRateLabel = findViewById(R.id.voiceInterpretationRateLabel)
        voiceInterpretationVolumeSeekBar = findViewById(R.id.voiceInterpretationVolumeSeekBar)
        voiceInterpretationVolumeLabel = findViewById(R.id.voiceInterpretationVolumeLabel)
        voiceInterpretationSpeakerSwitch = findViewById(R.id.voiceInterpretationSpeakerSwitch)
        voiceInterpretationEchoWarning = findViewById(R.id.voiceInterpretationEchoWarning)
        onlineMeetingAudioStatusLabel = findViewById(R.id.onlineMeetingAudioStatusLabel)
        onlineMeetingAudioConsentButton = findViewById(R.id.onlineMeetingAudioConsentButton)
        onlineMeetingAudioStopButton = findViewById(R.id.onlineMeetingAudioStopButton)
        onlineMeetingAudioImportButton = findViewById(R.id.onlineMeetingAudioImportButton)
        liveInsightsStatusLabel = findViewById(R.id.liveInsightsStatusLabel)
        liveInsightsPreview = findViewById(R.id.liveInsightsPreview)
        recoveryExplanation = findViewById(R.id.recoveryExplanation)
        transcriptPreview = findViewById(R.id.transcriptPreview)
        timerLabel = findViewById(R.id.timerLabel)
        statusDetail = findViewById(R.id.statusDetail)
        errorMessage = findViewById(R.id.errorMessage)
        permissionStatus = findViewById(R.id.permissionStatus)
        permissionButton = findViewById(R.id.permissionButton)
        inputSpinner = findViewById(R.id.inputSpinner)
        deviceDetail = findViewById(R.id.deviceDetail)
        recordButton = findViewById(R.id.recordButton)
        activeActions = findViewById(R.id.activeActions)
        pauseResumeButton = findViewById(R.id.pauseResumeButton)
        stopButton = findViewById(R.id.stopButton)
        moreActionsButton = findViewById(R.id.moreActionsButton)
        liveBackButton = findViewById(R.id.liveBackButton)
        notificationButton = findViewById(R.id.notificationButton)
        backgroundRecordingBanner = findViewById(R.id.backgroundRecordingBanner)
        softwareMuteButton = findViewById(R.id.softwareMuteButton)
        recoverButton = findViewById(R.id.recoverButton)
        finalizeRecoveryButton = findViewById(R.id.finalizeRecoveryButton)
        levelPanel = findViewById(R.id.levelPanel)
        leftLevel = findViewById(R.id.leftLevel)
        rightLevel = findViewById(R.id.rightLevel)
        liveWaveform = findViewById(R.id.liveWaveform)
        homeInputLevelMeter = findViewById(R.id.homeInputLevelMeter)
        homeInputLevelValue = findViewById(R.id.homeInputLevelValue)
        handoffStatus = findViewById(R.id.handoffStatus)
        shareButton = findViewById(R.id.shareButton)
        channelCheckButton = findViewById(R.id.channelCheckButton)
        refreshDevicesButton = findViewById(R.id.refreshDevicesButton)
        settingsToggleButton = findViewById(R.id.settingsToggleButton)
        sourceControlButton = findViewById(R.id.sourceControlButton)
        resultsButton = findViewById(R.id.resultsButton)
        historyButton = findViewById(R.id.historyButton)
        settingsCloseButton = findViewById(R.id.settingsCloseButton)
        settingsScrim = findViewById(R.id.settingsScrim)
        settingsPanel = findViewById(R.id.settingsPanel)
        advancedToggleButton = findViewById(R.id.advancedToggleButton)
        advancedDetailsPanel = findViewById(R.id.advancedDetailsPanel)
        channelModeSpinner = findViewById(R.id.channelModeSpinner)
        autoChannelButton = findViewById(R.id.autoChannelButton)
        monoChannelButton = findViewById(R.id.monoChannelButton)
        stereoChannelButton = findViewById(R.id.stereoChannelButton)
        formatProbeStatus = findViewById(R.id.formatProbeStatus)
        gainSeekBar = findViewById(R.id.gainSeekBar)
        gainValueLabel = findViewById(R.id.gainValueLabel)
        noiseReductionSwitch = findViewById(R.id.noiseReductionSwitch)
        noiseReductionReason = findViewById(R.id.noiseReductionReason)
        settingsLockReason = findViewById(R.id.settingsLockReason)
        djiHardwareStatus = findViewById(R.id.djiHardwareStatus)
    }

    /**
     * Reads the current configuration once and converts horizontal rows into vertical stacks where
     * the layout policy asks for it, then compacts the dock and the record button in landscape. It
     * only changes views, never restores them, so it relies on the inflated layout being in its
     * horizontal form when it runs.
     */
    private fun configureResponsiveFixedControls() {
        val configuration = resources.configuration
        // The policy decision depends on both width in dp and font scale, so large text on a wide
        // screen can still trigger stacking.
        val layout = ProductLayoutPolicy.resolve(configuration.screenWidthDp, configuration.fontScale)
        // The four home actions sit in two rows of two, and each row is turned into a column
        // separately.
        if (layout.stackHomeActions) {
            stackActionRow(
                rowId = R.id.homeActionFirstRow,
                startId = R.id.homeRecordAction,
                endId = R.id.homeUploadAction,
            )
            stackActionRow(
                rowId = R.id.homeActionSecondRow,
                startId = R.id.homeDictionaryAction,
                endId = R.id.homeNotesAction,
            )
        }

        // The status, timer and speaker separation labels are turned from one line into a centred
        // column.
        if (layout.stackLiveHeader) {
            val header = findViewById<LinearLayout>(R.id.liveHeaderRow)
            header.orientation = LinearLayout.VERTICAL
            header.gravity = android.view.Gravity.CENTER_HORIZONTAL
            listOf(
                findViewById<TextView>(R.id.liveRecordingStatus),
                timerLabel,
                findViewById<TextView>(R.id.speakerSeparationLabel),
            ).forEachIndexed { index, view ->
                val params = view.layoutParams as LinearLayout.LayoutParams
                // Full width with weight cleared, so in the vertical row each label takes its own
                // line instead of sharing width by weight.
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.weight = 0f
                params.marginStart = 0
                params.marginEnd = 0
                // Only the first label sits flush at the top. The others get 6 dp of spacing, for
                // example 6 * 2.625 = 15.75, truncated to 15 px.
                params.topMargin = if (index == 0) 0 else dp(6)
                view.layoutParams = params
                view.gravity = android.view.Gravity.CENTER
            }
        }

        // The translation and insights panels go from side by side to one above the other.
        if (layout.stackLiveAssistantPanels) {
            val panels = findViewById<LinearLayout>(R.id.liveAssistantPanels)
            val translation = findViewById<View>(R.id.liveTranslationPanel)
            val divider = findViewById<View>(R.id.liveAssistantDivider)
            val insights = findViewById<View>(R.id.liveInsightsPanel)
            // Both panels drop their weight and inner side margin, because a vertical LinearLayout
            // would otherwise split its height by those weights.
            panels.orientation = LinearLayout.VERTICAL
            translation.layoutParams = (translation.layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                weight = 0f
                marginEnd = 0
            }
            // The divider gets fresh params, full width and 1 dp tall, so it becomes a horizontal
            // rule with 12 dp above and below between the stacked panels.
            divider.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1),
            ).apply {
                topMargin = dp(12)
                bottomMargin = dp(12)
            }
            insights.layoutParams = (insights.layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                weight = 0f
                marginStart = 0
            }
        }

        // Landscape keeps the scroll content clear of the dock with an 80 dp bottom padding. That
        // padding becomes part of the base that configureSystemBarInsets snapshots only if this
        // method runs first.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainScroll.setPadding(
                mainScroll.paddingLeft,
                mainScroll.paddingTop,
                mainScroll.paddingRight,
                dp(80),
            )
            // The dock keeps its side padding but loses vertical padding, with a 56 dp minimum
            // height.
            controlDock.minimumHeight = dp(56)
            controlDock.setPadding(controlDock.paddingLeft, 0, controlDock.paddingRight, 0)
            // The record button becomes a 60 dp square raised 28 dp from its container's bottom
            // edge. The cast assumes its parent supplies margin layout params.
            recordButton.layoutParams = (recordButton.layoutParams as ViewGroup.MarginLayoutParams).apply {
                width = dp(60)
                height = dp(60)
                bottomMargin = dp(28)
            }
            recordButton.minimumHeight = dp(60)
            recordButton.setPadding(dp(16), dp(16), dp(16), dp(16))
        }
    }

    /**
     * Turns one two-item row into a column: each item is made full width and weightless, spaced 10
     * dp from the one above, and given a 164 dp minimum height so the stacked tiles stay large.
     */
    private fun stackActionRow(rowId: Int, startId: Int, endId: Int) {
        (findViewById<LinearLayout>(rowId)).orientation = LinearLayout.VERTICAL
        listOf(findViewById<View>(startId), findViewById<View>(endId)).forEachIndexed { index, view ->
            val params = view.layoutParams as LinearLayout.LayoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.weight = 0f
            params.marginStart = 0
            params.marginEnd = 0
            params.topMargin = if (index == 0) 0 else dp(10)
            view.layoutParams = params
            view.minimumHeight = dp(164)
        }
    }

    /**
     * Converts dp to pixels with the display density and truncates toward zero. For example, at
     * density 2.625, dp(10) = 26.25 becomes 26.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Keeps content and floating controls clear of system bars, the keyboard and edge gestures.
     * The local vals look up the same ids as the class fields, so this method does not depend on
     * bindViews having run. The WindowInsets.Type queries require API level 30 or higher.
     */
    private fun configureSystemBarInsets() {
        val root = findViewById<View>(R.id.appRoot)
        val scroll = findViewById<View>(R.id.mainScroll)
        val recordButton = findViewById<View>(R.id.recordButton)
        val controlDock = findViewById<View>(R.id.controlDock)
        val activeActions = findViewById<View>(R.id.activeActions)
        val settingsPanel = findViewById<View>(R.id.settingsPanel)
        // Snapshot the base paddings and margins once, so insets are always
        // applied to a fixed base instead of accumulating across passes.
        val baseScroll = intArrayOf(
            scroll.paddingLeft,
            scroll.paddingTop,
            scroll.paddingRight,
            scroll.paddingBottom,
        )
        // The settings panel's own padding is snapshotted too, since it is padded as well as
        // offset by margins.
        val baseSettings = intArrayOf(
            settingsPanel.paddingLeft,
            settingsPanel.paddingTop,
            settingsPanel.paddingRight,
            settingsPanel.paddingBottom,
        )
        // Margin snapshots are taken here, before any inset pass, for the same reason as the
        // paddings: each pass starts again from them.
        val baseRecordMargins = marginSnapshot(recordButton)
        val baseControlDockMargins = marginSnapshot(controlDock)
        val baseActiveMargins = marginSnapshot(activeActions)
        val baseSettingsMargins = marginSnapshot(settingsPanel)
        // The listener runs on every inset dispatch, for example on rotation or when the keyboard
        // opens or closes, and recomputes everything from the snapshots.
        root.setOnApplyWindowInsetsListener { _, windowInsets ->
            // Before API 30 the WindowInsets.Type queries are missing, so the system bar insets
            // are applied through the older getters instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return@setOnApplyWindowInsetsListener applySystemBarInsets(
                    scroll, baseScroll,
                    recordButton, baseRecordMargins,
                    controlDock, baseControlDockMargins,
                    activeActions, baseActiveMargins,
                    settingsPanel, baseSettingsMargins, baseSettings,
                    windowInsets,
                )
            }
            val systemBars = windowInsets.getInsets(WindowInsets.Type.systemBars())
            val keyboard = windowInsets.getInsets(WindowInsets.Type.ime())
            val gestures = windowInsets.getInsets(WindowInsets.Type.systemGestures())
            val anyMandatoryGesture = windowInsets.getInsets(WindowInsets.Type.mandatorySystemGestures())
            // Bottom space covers whichever is taller, the navigation bar or the keyboard. With a
            // 48 px bar and a 900 px keyboard it is 900; once the keyboard closes it falls back to
            // 48.
            val bottomInset = maxOf(systemBars.bottom, keyboard.bottom)
            // Side insets add a 28 px gutter, passed as raw pixels without dp, plus any gesture
            // area that reaches beyond the system bar on that side.
            val edgeInset = mandatoryGestureAwareEdgeInset(
                base = 28,
                shellSystemInset = systemBars.left,
                gestureInset = gestures.left,
                mandatoryGestureInset = anyMandatoryGesture.left,
            )
            // Left and right are computed separately because gesture and bar insets can differ per
            // side, for example in landscape with a side navigation bar.
            val leftInset = edgeInset
            val rightInset = mandatoryGestureAwareEdgeInset(
                base = 28,
                shellSystemInset = systemBars.right,
                gestureInset = gestures.right,
                mandatoryGestureInset = anyMandatoryGesture.right,
            )
            // The scroll keeps its base top padding, so only sides and bottom react to insets.
            scroll.setPadding(
                baseScroll[0] + leftInset,
                baseScroll[1],
                baseScroll[2] + rightInset,
                baseScroll[3] + bottomInset,
            )
            // The record button receives all four inset sets and the margin snapshot, so its
            // placement tracks gestures and the keyboard as well as the bars.
            recordButton.withSystemGesturePadding(systemBars, keyboard, gestures, anyMandatoryGesture)
            recordButton.updateMarginSnapshot(
                baseRecordMargins,
                left = leftInset,
                right = rightInset,
                bottom = bottomInset,
            )
            // The dock, the active action row and the settings panel are all offset by the same
            // side and bottom insets, so they stay aligned with one another.
            controlDock.updateMarginSnapshot(
                baseControlDockMargins,
                left = leftInset,
                right = rightInset,
                bottom = bottomInset,
            )
            activeActions.updateMarginSnapshot(
                baseActiveMargins,
                left = leftInset,
                right = rightInset,
                bottom = bottomInset,
            )
            settingsPanel.updateMarginSnapshot(
                baseSettingsMargins,
                left = leftInset,
                right = rightInset,
                bottom = bottomInset,
            )
            // Only the settings panel adds the top system bar inset, keeping its header below the
            // status bar. The scroll's top stays unchanged.
            settingsPanel.setPadding(
                baseSettings[0] + leftInset,
                baseSettings[1] + systemBars.top,
                baseSettings[2] + rightInset,
                baseSettings[3] + bottomInset,
            )
            // The insets are returned unchanged rather than consumed.
            windowInsets
        }
        // Asks for an inset pass right away, so the listener runs even if insets were already
        // dispatched before it was set.
        root.requestApplyInsets()
    }

    /*
     * The activity shifts its layout clear of the system bars and swaps to plainer visuals when
     * accessibility or battery settings call for it. For insets, callers pass base padding and margins
     * taken before any inset is applied, for example from marginSnapshot. Each inset dispatch then
     * rebuilds the values from that fixed base, so repeated dispatches never stack.
     * configureVisualFallbacks reads contrast, power-save and animator state once and picks blur,
     * opaque backgrounds, flat elevation or no window animations.
     */
    // Pads the scroll content and the settings panel and shifts the overlay controls
    // by the system bar insets, on top of their original padding and margins.
    private fun applySystemBarInsets(
        scroll: View,
        baseScroll: IntArray,
        recordButton: View,
        baseRecordMargins: IntArray,
        controlDock: View,
        baseDockMargins: IntArray,
        accessibilityButton: View,
        baseAccessibilityMargins: IntArray,
        settingsPanel: View,
        baseSettingsMargins: IntArray,
        baseSettingsPadding: IntArray,
        insets: WindowInsets,
    ): WindowInsets {
        val left: Int
        val top: Int
        val right: Int
        val bottom: Int
        // API 30 and later read the combined system bar insets, while older versions fall back to
        // the deprecated systemWindowInset getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val systemBars: Insets = insets.getInsets(WindowInsets.Type.systemBars())
            left = systemBars.left
            top = systemBars.top
            right = systemBars.right
            bottom = systemBars.bottom
        } else {
            left = insets.systemWindowInsetLeft
            top = insets.systemWindowInsetTop
            right = insets.systemWindowInsetRight
            bottom = insets.systemWindowInsetBottom
        }
        // Base arrays are ordered left, top, right, bottom, so a base top of 16 with a 24 status
        // bar gives 40.
        scroll.setPadding(
            baseScroll[0] + left,
            baseScroll[1] + top,
            baseScroll[2] + right,
            baseScroll[3] + bottom,
        )
        // These controls move by the side and bottom bars only, and their top margin stays at its
        // base.
        updateMargins(recordButton, baseRecordMargins, left, 0, right, bottom)
        updateMargins(controlDock, baseDockMargins, left, 0, right, bottom)
        updateMargins(accessibilityButton, baseAccessibilityMargins, left, 0, right, bottom)
        // The panel is pushed below the status bar by its margin, so its top padding stays at the
        // base while the other bars go into padding.
        updateMargins(settingsPanel, baseSettingsMargins, 0, top, 0, 0)
        settingsPanel.setPadding(
            baseSettingsPadding[0] + left,
            baseSettingsPadding[1],
            baseSettingsPadding[2] + right,
            baseSettingsPadding[3] + bottom,
        )
        // Returning the insets unconsumed lets child views and later listeners still see them.
        return insets
    }

    /**
     * The index order matches the base array that updateMargins expects, and the cast throws if
     * the parameters lack margins.
     */
    private fun marginSnapshot(view: View): IntArray {
        val margins = view.layoutParams as ViewGroup.MarginLayoutParams
        return intArrayOf(
            margins.leftMargin,
            margins.topMargin,
            margins.rightMargin,
            margins.bottomMargin,
        )
    }

    private fun updateMargins(
        view: View,
        base: IntArray,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        val margins = view.layoutParams as ViewGroup.MarginLayoutParams
        margins.setMargins(
            base[0] + left,
            base[1] + top,
            base[2] + right,
            base[3] + bottom,
        )
        // Reassigning layoutParams requests a new layout so the new margins take effect.
        view.layoutParams = margins
    }

    /** The view's base margins plus the side and bottom insets; the top margin stays at its base. */
    private fun View.updateMarginSnapshot(base: IntArray, left: Int, right: Int, bottom: Int) =
        updateMargins(this, base, left, 0, right, bottom)

    private fun configureVisualFallbacks() {
        val manager = getSystemService(PowerManager::class.java)
        // A missing setting reads as 0, and only the value 1 counts as high contrast.
        val highContrast = Settings.Secure.getInt(contentResolver, "high_text_contrast_enabled", 0) == 1
        // If no PowerManager is returned, the device is treated as not saving power.
        val powerSaving = manager?.isPowerSaveMode == true
        val reducedMotion = !ValueAnimator.areAnimatorsEnabled()
        val ambientGlassLayer = findViewById<View>(R.id.ambientGlassLayer)
        // The blur needs RenderEffect, which exists only on API 31 and later, and is skipped
        // whenever any fallback applies. It uses a 32 pixel radius on both axes and clamps at the
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !highContrast &&
            !powerSaving &&
            !reducedMotion
        ) {
            ambientGlassLayer.setRenderEffect(
                RenderEffect.createBlurEffect(32f, 32f, Shader.TileMode.CLAMP),
            )
        }

        // Either setting swaps the translucent glass look for a white root and opaque card
        // backgrounds.
        if (highContrast || powerSaving) {
            ambientGlassLayer.visibility = View.GONE
            findViewById<View>(R.id.appRoot).setBackgroundColor(getColor(android.R.color.white))
            listOf(
                R.id.statusCard,
                R.id.beforeMeetingContainer,
                R.id.duringMeetingContainer,
                R.id.transcriptCard,
                R.id.handoffCard,
            ).forEach { id -> findViewById<View>(id).setBackgroundResource(R.drawable.opaque_card_background) }
            findViewById<View>(R.id.controlDock).setBackgroundResource(R.drawable.opaque_dock_background)
            findViewById<View>(R.id.settingsPanel).setBackgroundColor(getColor(android.R.color.white))
        }

        // Power saving also sets elevation to zero on cards and controls, which removes their
        // shadows.
        if (powerSaving) {
            listOf(
                R.id.statusCard,
                R.id.beforeMeetingContainer,
                R.id.duringMeetingContainer,
                R.id.transcriptCard,
                R.id.handoffCard,
                R.id.recordButton,
                R.id.controlDock,
                R.id.settingsPanel,
            ).forEach { id -> findViewById<View>(id).elevation = 0f }
        }

        if (reducedMotion) {
            // A zero windowAnimations clears the window's transition animations, and assigning
            // attributes back applies the change.
            window.attributes = window.attributes.apply { windowAnimations = 0 }
        }
    }

    /*
     * Wires the main recording screen's buttons to capture commands, navigation and setup flows, and
     * keeps one flag that decides whether the home view or the live capture view is shown. Most
     * handlers first read the current capture snapshot with safeLoadCurrent, then act on its phase.
     * Recording actions are sent as action-string intents to RecordingForegroundService instead of
     * being done here. Whenever showHomeRequested or the live-model state changes, render is called
     * with a fresh snapshot and the scroll view is sent back to the top.
     */
  private fun bindActions() {
    permissionButton.setOnClickListener { requestAudioPermission() }
        liveAsrSetupButton.setOnClickListener {
      liveModelManager.prepare { state ->
        liveModelPreparation = state
        render(safeLoadCurrent())
        // Only the Ready, Scheduled, Unavailable and Failed states are announced; any other state
        // only re-renders.
        when (state) {
          OnDeviceLiveModelPreparation.Ready -> {
            announce("端末内ライブ字幕の準備ができました")
          }
          OnDeviceLiveModelPreparation.Scheduled -> {
            announce("端末内ライブ字幕の準備を端末へ依頼しました")
          }
          OnDeviceLiveModelPreparation.Unavailable,
          OnDeviceLiveModelPreparation.Failed -> {
            announce("端末内ライブ字幕を準備できませんでした")
          }
          else -> Unit
        }
      }
    }
    refreshDevicesButton.setOnClickListener { refreshInputs(true) }
    // There are three outcomes: return to a capture that is still running behind home, start a new
    // recording, or open settings to fix whatever is blocking a start.
    recordButton.setOnClickListener {
          val snapshot = safeLoadCurrent()
          if (
        ProductNavigationPolicy.activeCaptureContinuesBehindHome(
              snapshot?.phase ?: CapturePhase.IDLE,
              showHomeRequested,
            )
      ) {
        showHomeRequested = false
        render(snapshot)
        mainScroll.smoothScrollTo(0, 0)
      } else if (hasAudioPermission() && selectedInput() != null) {
        startRecording()
      } else {
        openSettingsPanel()
              // Settings opens even when permission is granted, because the blocker may be a
              // missing input; the permission request is only added when permission is the missing
              // piece.
              if (!hasAudioPermission()) requestAudioPermission()
      }
    }
    // The compact capture banner is an explicit way back to the active recording screen.
    backgroundRecordingBanner.setOnClickListener {
          val snapshot = safeLoadCurrent()
          if (
        ProductNavigationPolicy.activeCaptureContinuesBehindHome(
              snapshot?.phase ?: CapturePhase.IDLE,
              showHomeRequested,
            )
      ) {
        showHomeRequested = false
        render(snapshot)
        mainScroll.smoothScrollTo(0, 0)
      }
    }
    liveBackButton.setOnClickListener {
          val snapshot = safeLoadCurrent()
          if (
        snapshot?.phase in setOf(CapturePhase.PREPARING, CapturePhase.RECORDING, CapturePhase.PAUSED)
      ) {
        showHomeRequested = true
        render(snapshot)
        mainScroll.smoothScrollTo(0, 0)
      }
    }
    notificationButton.setOnClickListener { openNotificationSettings() }
    // Goes through performClick so the home tile always follows the record button's three-way
    // logic.
    findViewById<View>(R.id.homeRecordAction).setOnClickListener { recordButton.performClick() }
    findViewById<View>(R.id.homeNotesAction).setOnClickListener { openMeetingHistory() }
    findViewById<View>(R.id.homeDictionaryAction).setOnClickListener {
      startActivity(Intent(this, DictionaryActivity::class.java))
    }
    pauseResumeButton.setOnClickListener {
          when (safeLoadCurrent()?.phase) {
        CapturePhase.RECORDING ->
          startService(
            RecordingForegroundService.command(
              this,
              "ai.ogin.voice.action.PAUSE_RECORDING",
            )
          )
        // Resume needs a selected input, and its id and stable fingerprint are sent with the
        // command; with no input selected the click is silently ignored. Resume uses
        // startForegroundServiceCompat, while pause uses plain startService.
        CapturePhase.PAUSED ->
          selectedInput()?.let { input ->
            startForegroundServiceCompat(
              RecordingForegroundService.command(
                this,
                "ai.ogin.voice.action.RESUME_RECORDING",
                inputId = input.id,
                inputStableFingerprint = input.stableFingerprint,
              )
            )
          }
        else -> Unit
      }
    }
    stopButton.setOnClickListener {
          AlertDialog.Builder(this)
        .setTitle("この会話を終了しますか？")
        .setMessage("音声を確定し、ローカルAIで文字起こしできる状態にします。")
        .setNegativeButton("会話を続ける", null)
        .setPositiveButton("終了して文字起こしへ") { _, _ ->
          startService(
            RecordingForegroundService.command(
              this,
              "ai.ogin.voice.action.STOP_RECORDING",
            )
          )
        }
        .show()
    }
    moreActionsButton.setOnClickListener { showLiveMoreActions() }
    recoverButton.setOnClickListener {
      val input = selectedInput()
          // Recovery needs an input and announces a prompt instead when none is selected.
          if (input == null) {
        announce("復旧に使うマイクを選んでください")
      } else {
        startForegroundServiceCompat(
          RecordingForegroundService.command(
            this,
            "ai.ogin.voice.action.RECOVER_RECORDING",
            inputId = input.id,
            inputStableFingerprint = input.stableFingerprint,
          )
        )
      }
    }
    // Unlike recover, finalizing sends no input, so it works after the original microphone is
    // gone.
    finalizeRecoveryButton.setOnClickListener {
          AlertDialog.Builder(this)
        .setTitle("保存済みの音声を確定しますか？")
        .setMessage("切断前までに保存できた音声を確定します。元のマイクがなくても、新しい録音を始められる状態に戻せます。")
        .setNegativeButton("戻る", null)
        .setPositiveButton("ここまでを保存") { _, _ ->
          startForegroundServiceCompat(
            RecordingForegroundService.command(
              this,
              "ai.ogin.voice.action.FINALIZE_RECOVERY_RECORDING",
            )
          )
        }
        .show()
    }
    shareButton.setOnClickListener { shareHandoff() }
    channelCheckButton.setOnClickListener { startChannelCheck() }
    softwareMuteButton.setOnClickListener {
      startService(
        RecordingForegroundService.command(
          this,
          "ai.ogin.voice.action.TOGGLE_SOFTWARE_MUTE",
        )
      )
    }
    // The panel is closed before showHomeRequested is set, so the render that follows shows home
    // without the settings overlay.
    sourceControlButton.setOnClickListener {
      closeSettingsPanel()
          showHomeRequested = true
      render(safeLoadCurrent())
      mainScroll.smoothScrollTo(0, 0)
    }
    settingsToggleButton.setOnClickListener { openSettingsPanel(returnFocus = settingsToggleButton) }
    historyButton.setOnClickListener {
      closeSettingsPanel()
      openMeetingHistory()
    }
    settingsCloseButton.setOnClickListener { closeSettingsPanel() }
    settingsScrim.setOnClickListener { closeSettingsPanel() }
    advancedToggleButton.setOnClickListener { toggleAdvancedDetails() }
        resultsButton.setOnClickListener { startActivity(Intent(this, DictionaryActivity::class.java)) }
        findViewById<Button>(R.id.accountButton).setOnClickListener {
      startActivity(Intent(this, AccountActivity::class.java))
    }
        findViewById<Button>(R.id.openCurrentMeetingButton).setOnClickListener {
      val snapshot = safeLoadCurrent()
          // detailMeetingId turns the phase and meeting id into a detail target; a null snapshot
          // or null result opens the history list instead.
          openMeetingHistory(snapshot?.let { ProductNavigationPolicy.detailMeetingId(it.phase, it.meetingId) })
    }
  }

  /**
   * A null meetingId opens the history list; any other value opens the detail screen for that
   * meeting.
   */
  private fun openMeetingHistory(meetingId: String? = null) {
    startActivity(
      if (meetingId == null) Intent(this, MeetingHistoryActivity::class.java)
      else MeetingDetailActivity.intent(this, meetingId),
    )
  }

  private fun openNotificationSettings() {
        val intent =
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        // The package extra limits the system screen to this app's notification settings.
        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
      }
    startActivity(intent)
  }

    /*
     * Hosts the recording screen and wires up its settings overlay, its menu of actions during a live
     * recording, its advanced-details toggle and its capture-setting controls. Opening the overlay
     * raises the scrim and panel above the record button and takes the screen behind them out of focus
     * and accessibility; closing reverses this and returns focus to the saved view.
     * configureSettingsUi loads saved preferences and writes them into the controls while
     * ignoreSettingsCallbacks is set. It then attaches listeners that pass only user edits to
     * onCaptureSettingChanged, so all view fields must be bound first.
     */
    private fun showLiveMoreActions() {
        val snapshot = safeLoadCurrent()
        val phase = snapshot?.phase
        // The menu opens only while recording or paused; a null snapshot gives a null phase and
        // returns here.
        if (phase != CapturePhase.RECORDING && phase != CapturePhase.PAUSED) {
            return
        }
        val snapshotMuted = snapshot?.softwareMuteEnabled == true
        // Either source being muted selects the unmute label.
        val muted = snapshotMuted || liveSoftwareMuted
        val muteLabel = if (muted) {
            "保存音声のミュートを解除"
        } else {
            "保存音声だけをミュート"
        }
        AlertDialog.Builder(this)
            .setTitle("その他の操作")
            .setItems(arrayOf(muteLabel, "翻訳・要約を確認", "使用中の入力を確認")) { _, which ->
                when (which) {
                    0 -> {
                        // The toggle goes to the foreground service as a command; nothing local
                        // changes, so the new label shows only when the menu is next opened.
                        startService(
                            RecordingForegroundService.command(
                                this,
                                "ai.ogin.voice.action.TOGGLE_SOFTWARE_MUTE",
                            ),
                        )
                    }

                    1 -> {
                        val panel = findViewById<View>(R.id.liveTranslationPanel)
                        mainScroll.smoothScrollTo(0, panel.top)
                        announce("翻訳と要約へ移動しました")
                    }

                    2 -> {
                        // selectedInput can be null, in which case the message falls back to the
                        // text saying no input information is available.
                        val input = selectedInput()
                        AlertDialog.Builder(this)
                            .setTitle("使用中の入力")
                            .setMessage(
                                input?.let {
                                    "${inputChoiceLabel(it)}\n${it.friendlySummary}\n原音は端末内へ保存しています。"
                                } ?: "入力情報を取得できません。録音済みの原音は保持しています。",
                            )
                            .setPositiveButton("閉じる", null)
                            .show()
                    }
                }
            }
            .setNegativeButton("閉じる", null)
            .show()
    }

    private fun openSettingsPanel(focusInput: Boolean = false, returnFocus: View? = null) {
        // With no explicit return target, focus goes back to the settings toggle button.
        settingsReturnFocus = returnFocus ?: settingsToggleButton
        settingsExpanded = true
        settingsScrim.visibility = View.VISIBLE
        settingsPanel.visibility = View.VISIBLE
        // The scrim sits 4dp and the panel 8dp above the record button's z, so the panel draws
        // over the scrim and both draw over the button whatever elevation it has.
        val settingsElevation = recordButton.z + dp(4)
        settingsScrim.translationZ = settingsElevation
        settingsPanel.translationZ = recordButton.z + dp(8)
        settingsScrim.bringToFront()
        settingsPanel.bringToFront()
        // Must run after the panel is shown, so only the panel stays reachable by screen readers
        // and focus.
        setBackdropAccessibilityHidden(true)
        settingsToggleButton.contentDescription = "音声設定を閉じる"
        // focusInput puts focus on the input spinner; otherwise it goes to the close button.
        if (focusInput) {
            inputSpinner.requestFocus()
        } else {
            settingsCloseButton.requestFocus()
        }
        settingsPanel.announceForAccessibility("デバイスと音声設定を開きました")
    }

    private fun closeSettingsPanel() {
        // Guard makes closing idempotent, so a second call does not move focus or change
        // accessibility again.
        if (!settingsExpanded) return
        settingsExpanded = false
        settingsPanel.visibility = View.GONE
        settingsScrim.visibility = View.GONE
        setBackdropAccessibilityHidden(false)
        settingsToggleButton.contentDescription = "音声設定を開く"
        settingsReturnFocus?.requestFocus()
        settingsReturnFocus = null
    }

    private fun setBackdropAccessibilityHidden(hidden: Boolean) {
        val mode = if (hidden) {
            // NO_HIDE_DESCENDANTS hides each view and its whole subtree from accessibility
            // services; AUTO restores the default.
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        }
        mainScroll.importantForAccessibility = mode
        recordButton.importantForAccessibility = mode
        controlDock.importantForAccessibility = mode
        // Blocking descendant focus stops keyboard or D-pad focus from moving to controls behind
        // the overlay.
        mainScroll.descendantFocusability = if (hidden) {
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        } else {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        (controlDock as ViewGroup).descendantFocusability = if (hidden) {
            ViewGroup.FOCUS_BLOCK_DESCENDANTS
        } else {
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        // The record button is handled directly: it loses focus and clicks while the overlay is
        // open.
        recordButton.isFocusable = !hidden
        recordButton.isClickable = !hidden
        // The scrim is always excluded from accessibility, open or closed.
        settingsScrim.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        settingsPanel.importantForAccessibility = if (hidden) {
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        }
    }

    private fun toggleAdvancedDetails() {
        advancedDetailsExpanded = !advancedDetailsExpanded
        advancedDetailsPanel.visibility = if (advancedDetailsExpanded) View.VISIBLE else View.GONE
        advancedToggleButton.text = if (advancedDetailsExpanded) "詳細情報を隠す" else "詳細情報を表示"
        advancedToggleButton.contentDescription = if (advancedDetailsExpanded) {
            "詳細情報を閉じる"
        } else {
            "詳細情報を開く"
        }
        // Only opening is announced; collapsing is silent.
        if (advancedDetailsExpanded) {
            advancedDetailsPanel.announceForAccessibility("マイクと録音形式の詳細情報を表示しました")
        }
    }

    private fun configureSettingsUi() {
        val preferences = loadCapturePreferences()
        // The enum's entry order sets the spinner positions, and the same list maps the saved mode
        // back to a position.
        val channelModes = CaptureChannelMode.entries.toList()
        channelModeSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            channelModes.map(CaptureChannelMode::userLabel),
        )
        ignoreSettingsCallbacks = true
        // indexOf gives -1 for a mode not in the list, which coerceAtLeast turns into the first
        // entry.
        channelModeSpinner.setSelection(channelModes.indexOf(preferences.channelMode).coerceAtLeast(0))
        // The seek bar starts at 0, which stands for a gain of -12 dB.
        gainSeekBar.progress = preferences.digitalGainDb + 12
        // The switch starts checked only if the user asked for suppression and the device reports
        // the capability as available.
        noiseReductionSwitch.isChecked =
            preferences.noiseSuppressionRequested && noiseCapability.available
        ignoreSettingsCallbacks = false
        // Button highlighting syncs on every selection, but a change is only reported while the
        // flag is clear.
        channelModeSpinner.onItemSelectedListener = SimpleItemSelectedListener {
            syncChannelModeButtons()
            if (!ignoreSettingsCallbacks) onCaptureSettingChanged()
        }
        // The three buttons are a second way to pick the mode, alongside the spinner.
        autoChannelButton.setOnClickListener { selectChannelMode(CaptureChannelMode.AUTO) }
        monoChannelButton.setOnClickListener { selectChannelMode(CaptureChannelMode.MONO) }
        stereoChannelButton.setOnClickListener { selectChannelMode(CaptureChannelMode.STEREO) }
        gainSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Reverses the +12 offset: progress 0 gives -12 dB, progress 15 gives +3 dB.
                val gainDb = progress - 12
                updateGainLabel(gainDb)
                // Needs fromUser as well, so setting progress from code never counts as a setting
                // change.
                if (fromUser && !ignoreSettingsCallbacks) onCaptureSettingChanged()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
        // Enabled state depends on the currently selected input, not only on the saved preference.
        noiseReductionSwitch.isEnabled = noiseSuppressionAvailableForSelectedInput()
        noiseReductionSwitch.contentDescription = "端末側ノイズ低減"
        noiseReductionSwitch.setOnCheckedChangeListener { _, checked ->
            if (!noiseSuppressionAvailableForSelectedInput() && checked) {
                ignoreSettingsCallbacks = true
                noiseReductionSwitch.isChecked = false
                ignoreSettingsCallbacks = false
                return@setOnCheckedChangeListener
            }
            updateNoiseSuppressionUi()
            if (!ignoreSettingsCallbacks) onCaptureSettingChanged()
        }
        // Labels are refreshed here because progress and the switch were set before their
        // listeners existed, so no listener updated them.
        updateGainLabel(preferences.digitalGainDb)
        updateNoiseSuppressionUi()
        updateFormatPreferenceLabel(preferences)
        syncChannelModeButtons()
    }

    /*
     * Connects the live translation and voice interpretation controls of the activity to two
     * preference objects held in fields, `liveAssistantPreferences` and
     * `voiceInterpretationPreferences`. Each listener builds a changed copy of one of these objects
     * and hands it to an update helper, so a control never edits preferences in place. The two ignore
     * flags are set around changes the code itself makes to a control, so those changes are not
     * written back as if the user had made them. The view fields must be bound before either configure
     * method runs, because both methods read them directly.
     */
    private fun configureLiveAssistantUi() {
        translationLanguageSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            TRANSLATION_LANGUAGES.map { it.label }
        )
        // The flag wraps the initial `setSelection`, so restoring the stored language is not
        // treated as a user choice.
        ignoreLiveAssistantCallbacks = true
        // `indexOfFirst` returns -1 when no language tag matches. Clamping it to 0 then selects
        // the first language. Tags match regardless of case.
        val index = TRANSLATION_LANGUAGES.indexOfFirst {
            it.languageTag.equals(liveAssistantPreferences.targetLanguageTag, ignoreCase = true)
        }.coerceAtLeast(0)
        translationLanguageSpinner.setSelection(index)
        ignoreLiveAssistantCallbacks = false
        translationLanguageSpinner.onItemSelectedListener = SimpleItemSelectedListener {
            if (!ignoreLiveAssistantCallbacks) updateLiveAssistantPreferences()
        }
        sourceAndTranslationButton.setOnClickListener {
            updateLiveTranslationViewMode(LiveTranslationViewMode.SOURCE_AND_TRANSLATION)
        }
        translationOnlyButton.setOnClickListener {
            updateLiveTranslationViewMode(LiveTranslationViewMode.TRANSLATION_ONLY)
        }
        translationSetupButton.setOnClickListener {
            // Falls back to the "ja" tag when there is no snapshot yet or its language tag is
            // null.
            val sourceTag = liveUiSnapshot?.languageTag ?: "ja"
            val targetTag = liveAssistantPreferences.targetLanguageTag
            val pendingIntent = systemTranslationProvider
                .settingsActivityPendingIntent(sourceTag, targetTag)
            // A null intent means no settings screen exists for this language pair, so only the
            // status label changes.
            if (pendingIntent == null) {
                translationStatusLabel.text = "この言語ペアの端末内翻訳設定を開けませんでした。録音と字幕は継続します。"
            } else {
                // A failure from `send()` is caught and shown on the status label instead of
                // propagating out of the click handler.
                runCatching { pendingIntent.send() }
                    .onSuccess { translationStatusLabel.text = "Androidの翻訳設定を開きました。モデル準備後に会議へ戻ってください。" }
                    .onFailure { translationStatusLabel.text = "翻訳設定を開けませんでした。録音と字幕は継続します。" }
            }
        }
        translationPauseButton.setOnClickListener {
            // Toggles the pause flag, saves it, and then re-renders from a fresh capture snapshot.
            // Saving comes before `render`, so the new state is already stored when the screen
            // redraws.
            liveAssistantPreferences = liveAssistantPreferences.copy(
                translationPaused = !liveAssistantPreferences.translationPaused
            )
            liveAssistantPreferencesStore.save(liveAssistantPreferences)
            render(safeLoadCurrent())
        }
        translationCopyButton.setOnClickListener { copyVisibleTranslations() }
        // Runs after the listeners are attached, so the view-mode buttons reflect the current
        // preferences.
        syncLiveTranslationModeButtons()
    }

    private fun configureVoiceInterpretationUi() {
        // Starts with a single automatic entry at position 0. That entry maps to index -1 in
        // `voiceOptions`.
        voiceInterpretationVoiceSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf("自動（端末内の音声）")
        )
        // Turning interpretation on always clears `paused`. Turning it off keeps the existing
        // pause state.
        voiceInterpretationEnabledSwitch.setOnCheckedChangeListener { _, checked ->
            if (ignoreVoiceInterpretationCallbacks) return@setOnCheckedChangeListener
            updateVoiceInterpretationPreferences(
                voiceInterpretationPreferences.copy(
                    enabled = checked,
                    paused = if (checked) false else voiceInterpretationPreferences.paused
                )
            )
        }
        voiceInterpretationPauseButton.setOnClickListener {
            updateVoiceInterpretationPreferences(
                voiceInterpretationPreferences.copy(paused = !voiceInterpretationPreferences.paused)
            )
        }
        voiceInterpretationVoiceSpinner.onItemSelectedListener = SimpleItemSelectedListener {
            if (ignoreVoiceInterpretationCallbacks) return@SimpleItemSelectedListener
            // Position 0 gives index -1, so `getOrNull` yields null and the automatic entry stores
            // no voice name. For example, position 2 selects `voiceOptions[1]`.
            val name = voiceOptions.getOrNull(voiceInterpretationVoiceSpinner.selectedItemPosition - 1)?.name
            // Only a real change is saved, so re-selecting the same voice does not trigger an
            // update.
            if (name != voiceInterpretationPreferences.selectedVoiceName) {
                updateVoiceInterpretationPreferences(
                    voiceInterpretationPreferences.copy(selectedVoiceName = name)
                )
            }
        }
        // Progress 0..150 maps to a speech rate of 50..200 percent. For example, progress 50 is
        // 100 percent.
        voiceInterpretationRateSeekBar.max = 150
        voiceInterpretationRateSeekBar.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar, progress: Int, fromUser: Boolean) {
                // The label updates on every progress change, including changes the code makes,
                // because this callback does not check the ignore flag.
                voiceInterpretationRateLabel.text = "読み上げ速度 ${progress + 50}%"
            }

            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) = Unit

            // Preferences are written only when the touch ends, so one drag produces at most one
            // update.
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {
                if (ignoreVoiceInterpretationCallbacks) return
                val rate = 50 + voiceInterpretationRateSeekBar.progress
                if (rate != voiceInterpretationPreferences.speechRatePercent) {
                    updateVoiceInterpretationPreferences(
                        voiceInterpretationPreferences.copy(speechRatePercent = rate)
                    )
                }
            }
        })
        // Volume progress is used as a percentage directly, from 0 to 100.
        voiceInterpretationVolumeSeekBar.max = 100
        voiceInterpretationVolumeSeekBar.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar, progress: Int, fromUser: Boolean) {
                voiceInterpretationVolumeLabel.text = "読み上げ音量 ${progress}%"
            }

            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) = Unit

            // As with the rate bar, the value is committed only on release, and only when it
            // differs from the stored volume.
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {
                if (ignoreVoiceInterpretationCallbacks) return
                val volume = voiceInterpretationVolumeSeekBar.progress
                if (volume != voiceInterpretationPreferences.volumePercent) {
                    updateVoiceInterpretationPreferences(
                        voiceInterpretationPreferences.copy(volumePercent = volume)
                    )
                }
            }
        })
        // Turning the switch off clears the acknowledgement at once. Turning it on saves nothing
        // until the dialog is answered.
        voiceInterpretationSpeakerSwitch.setOnCheckedChangeListener { _, checked ->
            if (ignoreVoiceInterpretationCallbacks) return@setOnCheckedChangeListener
            if (!checked) {
                updateVoiceInterpretationPreferences(
                    voiceInterpretationPreferences.copy(speakerPlaybackAllowed = false)
                )
                return@setOnCheckedChangeListener
            }
            // Only the positive button sets `speakerPlaybackAllowed`. Refusing or cancelling
            // leaves preferences unchanged.
            AlertDialog.Builder(this)
                .setTitle("スピーカー再生を許可しますか？")
                .setMessage("スピーカーの読み上げ音をマイクが拾い、録音や字幕に混ざる可能性があります。ヘッドホン接続を推奨します。")
                .setPositiveButton("リスクを理解して許可") { _, _ ->
                    updateVoiceInterpretationPreferences(
                        voiceInterpretationPreferences.copy(speakerPlaybackAllowed = true)
                    )
                }
                .setNegativeButton("許可しない") { _, _ ->
                    ignoreVoiceInterpretationCallbacks = true
                    // Unchecks the switch under the ignore flag. This stops the listener's off
                    // branch from writing an acknowledgement change.
                    voiceInterpretationSpeakerSwitch.isChecked = false
                    ignoreVoiceInterpretationCallbacks = false
                }
                .setOnCancelListener {
                    // Cancelling, for example with the back button, resets the switch the same way
                    // the negative button does.
                    ignoreVoiceInterpretationCallbacks = true
                    voiceInterpretationSpeakerSwitch.isChecked = false
                    ignoreVoiceInterpretationCallbacks = false
                }
                .show()
        }
        // Runs last, after every voice interpretation listener has been attached.
        renderVoiceInterpretation(null)
    }

    /*
     * Handles the controls for capturing device playback audio and importing an audio file into a
     * running recording session, for the live translation target language and view mode, and for
     * saving voice interpretation settings. Click handlers read the current capture snapshot through
     * safeLoadCurrent and check its phase. They then either launch a system screen with
     * startActivityForResult or send an action string to RecordingForegroundService. Preference
     * updates replace the in-memory copy, persist it through its store, and call render with a fresh
     * snapshot. The lateinit view fields must be assigned before any of these methods run, or the
     * first access throws.
     */
    private fun configureOnlineMeetingAudioUi() {
        onlineMeetingAudioConsentButton.setOnClickListener {
            val snapshot = safeLoadCurrent()
            // Consent can start only in RECORDING. A null snapshot also takes this branch, because
            // null != RECORDING, and so does PAUSED.
            if (snapshot?.phase != CapturePhase.RECORDING) {
                onlineMeetingAudioStatusLabel.setText(
                    "通常のマイク録音中だけ、端末再生音声の取得同意を開始できます。",
                )
                return@setOnClickListener
            }
            // Playback audio capture needs Android 10 (Q). On older versions only the message is
            // shown, and microphone recording is left running.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                onlineMeetingAudioStatusLabel.setText(
                    "端末再生音声の取得には Android 10 以降が必要です。マイク録音は継続します。",
                )
                return@setOnClickListener
            }
            val projectionManager = getSystemService(MediaProjectionManager::class.java)
            // The snapshot cannot be null here because the phase check passed; the ?. only
            // satisfies the type. The id ties the later result to the session that was recording
            // at click time.
            pendingMediaProjectionSessionId = snapshot?.sessionId
            // runCatching keeps a failing launch from crashing the activity. On failure the
            // pending id is cleared so no stale session id remains.
            val startResult = runCatching {
                startActivityForResult(
                    projectionManager.createScreenCaptureIntent(),
                    CREATE_ONLINE_MEETING_AUDIO_REQUEST,
                )
            }
            if (startResult.isFailure) {
                pendingMediaProjectionSessionId = null
                onlineMeetingAudioStatusLabel.setText(
                    "Androidの取得同意画面を開けませんでした。マイク録音は継続します。",
                )
            }
        }
        onlineMeetingAudioStopButton.setOnClickListener {
            // Stopping is a command to the foreground service. Any exception from startService is
            // discarded and no message is shown.
            runCatching {
                startService(
                    RecordingForegroundService.command(
                        this,
                        "ai.ogin.voice.action.STOP_ONLINE_MEETING_AUDIO",
                    ),
                )
            }
        }
        onlineMeetingAudioImportButton.setOnClickListener {
            val snapshot = safeLoadCurrent()
            // Import is allowed in RECORDING or PAUSED. A null snapshot yields a null phase, which
            // is not in the set, so it is rejected.
            if (snapshot?.phase !in setOf(CapturePhase.RECORDING, CapturePhase.PAUSED)) {
                onlineMeetingAudioStatusLabel.setText(
                    "録音セッション中だけ、ユーザーが選んだファイルから音声を取り込めます。",
                )
                return@setOnClickListener
            }
            pendingAudioImportSessionId = snapshot?.sessionId
            val importIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("audio/*", "video/*"),
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            // A failed launch clears the pending import id, in the same way as the consent flow.
            val importResult = runCatching {
                startActivityForResult(importIntent, IMPORT_ONLINE_MEETING_AUDIO_REQUEST)
            }
            if (importResult.isFailure) {
                pendingAudioImportSessionId = null
                onlineMeetingAudioStatusLabel.setText(
                    "ファイル選択を開けませんでした。マイク録音は継続します。",
                )
            }
        }
        // Rendering with no snapshots gives the status area an initial state before any capture
        // data is loaded.
        renderOnlineMeetingAudio(null, null)
    }

    private fun updateVoiceInterpretationPreferences(
        preferences: VoiceInterpretationPreferences,
    ) {
        // The old value is kept for rollback. On a failed save, memory is restored, the view is
        // re-rendered from the cached snapshot, and a message says recording and captions
        // continue.
        val previous = voiceInterpretationPreferences
        voiceInterpretationPreferences = preferences
        val saveResult = runCatching {
            voiceInterpretationPreferencesStore.save(preferences)
        }
        if (saveResult.isFailure) {
            voiceInterpretationPreferences = previous
            renderVoiceInterpretation(voiceInterpretationSnapshot)
            voiceInterpretationStatusLabel.setText("音声通訳設定を保存できませんでした。録音と字幕は継続します。")
            return
        }
        // The service is told to refresh only while a session is in one of these four phases. For
        // example, with no session the phase is null, so no command is sent and the new settings
        // are only rendered.
        val captureSnapshot = safeLoadCurrent()
        val canRefreshService = captureSnapshot?.phase in setOf(
            CapturePhase.PREPARING,
            CapturePhase.RECORDING,
            CapturePhase.PAUSED,
            CapturePhase.FINALIZING,
        )
        if (canRefreshService) {
            runCatching {
                startService(
                    RecordingForegroundService.command(
                        this,
                        "ai.ogin.voice.action.REFRESH_VOICE_INTERPRETATION",
                    ),
                )
            }
        }
        // The snapshot is read again here rather than reusing captureSnapshot.
        render(safeLoadCurrent())
    }

    private fun copyVisibleTranslations() {
        // Without an assistant snapshot there is nothing to copy.
        val currentAssistant = liveAssistantSnapshot ?: return
        // Only the last six presented translations are copied. With ten translations, entries 5
        // through 10 are joined with a blank line between them, each prefixed by its source time
        // label in full-width brackets.
        val visibleTranslations = LiveAssistantPresenter.present(currentAssistant)
            .translations
            .takeLast(6)
        if (visibleTranslations.isEmpty()) {
            return
        }
        val clipboardText = visibleTranslations.joinToString(separator = "\n\n") { translation ->
            "［${translation.sourceTimeLabel}］${translation.translatedText}"
        }
        // After the clip is set, the status label and an accessibility announcement both confirm
        // the copy.
        val clipboard = getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("OginAI Voice ライブ翻訳", clipboardText))
        translationStatusLabel.setText("表示中のライブ翻訳をコピーしました。録音は継続しています。")
        announce("ライブ翻訳をコピーしました")
    }

    private fun updateLiveTranslationViewMode(mode: LiveTranslationViewMode) {
        // An unchanged mode returns early, skipping the save, the button sync and the render.
        if (liveAssistantPreferences.viewMode == mode) {
            return
        }
        liveAssistantPreferences = liveAssistantPreferences.copy(viewMode = mode)
        liveAssistantPreferencesStore.save(liveAssistantPreferences)
        syncLiveTranslationModeButtons()
        render(safeLoadCurrent())
    }

    private fun updateLiveAssistantPreferences() {
        // The spinner position indexes TRANSLATION_LANGUAGES. An out-of-range position such as -1
        // falls back to the first entry, so the list must not be empty.
        val selectedLanguage = TRANSLATION_LANGUAGES
            .getOrNull(translationLanguageSpinner.selectedItemPosition)
            ?: TRANSLATION_LANGUAGES.first()
        // Tags are compared ignoring case, so "ja" and "JA" count as the same and nothing is
        // saved.
        if (
            liveAssistantPreferences.targetLanguageTag.equals(
                selectedLanguage.languageTag,
                ignoreCase = true,
            )
        ) {
            return
        }
        liveAssistantPreferences = liveAssistantPreferences.copy(
            targetLanguageTag = selectedLanguage.languageTag,
        )
        liveAssistantPreferencesStore.save(liveAssistantPreferences)
        // A changed target language clears any selected voice name. That save is wrapped in
        // runCatching, so a failure leaves only the in-memory change.
        if (voiceInterpretationPreferences.selectedVoiceName != null) {
            voiceInterpretationPreferences = voiceInterpretationPreferences.copy(
                selectedVoiceName = null,
            )
            runCatching {
                voiceInterpretationPreferencesStore.save(voiceInterpretationPreferences)
            }
        }
        render(safeLoadCurrent())
    }

    private fun syncLiveTranslationModeButtons() {
        // Pairing each mode with its button lets both buttons be styled from the single viewMode
        // value, so exactly one of them shows as selected.
        listOf(
            LiveTranslationViewMode.SOURCE_AND_TRANSLATION to sourceAndTranslationButton,
            LiveTranslationViewMode.TRANSLATION_ONLY to translationOnlyButton,
        ).forEach { (mode, button) ->
            val selected = liveAssistantPreferences.viewMode == mode
            button.setBackgroundResource(
                if (selected) {
                    R.drawable.segmented_selected_background
                } else {
                    R.drawable.segmented_unselected_background
                },
            )
            // Selected text uses R.color.ink on the selected background; unselected text is white.
            button.setTextColor(
                getColor(
                    if (selected) R.color.ink else android.R.color.white,
                ),
            )
            button.alpha = 1f
            // contentDescription appends the state word to the button text for screen readers. On
            // Android 11 (R) and later, stateDescription is also set, to "選択中" or "未選択".
            val state = if (selected) "選択中" else "選択"
            button.contentDescription = "${button.text}。$state"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                button.stateDescription = if (selected) "選択中" else "未選択"
            }
        }
    }

    private fun selectChannelMode(mode: CaptureChannelMode) {
        // A disabled spinner means the channel mode cannot change now, so the request is ignored.
        if (!channelModeSpinner.isEnabled) {
            return
        }
        // The spinner position is the mode's index in CaptureChannelMode.entries, so the spinner
        // items must follow that order. syncChannelModeButtons then brings the buttons in line
        // with the spinner.
        channelModeSpinner.setSelection(CaptureChannelMode.entries.indexOf(mode))
        syncChannelModeButtons()
    }

    /*
     * Keeps the capture settings screen and its saved preferences in step: a spinner picks the channel
     * mode and three segmented buttons mirror it, alongside a gain seek bar and a noise-reduction
     * switch. Any setting change clears cached probe text, builds CapturePreferences from the widgets,
     * saves them, then refreshes the format and noise-suppression labels. Noise suppression counts as
     * usable only when the device capability reports it available and the selected input is not the
     * one recorded as blocked.
     */
    private fun syncChannelModeButtons() {
        // An out-of-range spinner position, such as -1 with nothing selected, falls back to AUTO,
        // the same fallback selectedCapturePreferences uses.
        val selected = CaptureChannelMode.entries.getOrNull(channelModeSpinner.selectedItemPosition) ?: CaptureChannelMode.AUTO
        listOf(
            CaptureChannelMode.AUTO to autoChannelButton,
            CaptureChannelMode.MONO to monoChannelButton,
            CaptureChannelMode.STEREO to stereoChannelButton,
        ).forEach { (mode, button) ->
            val isSelected = mode == selected
            button.setBackgroundResource(if (isSelected) R.drawable.segmented_selected_background else R.drawable.segmented_unselected_background)
            button.contentDescription = "${mode.userLabel}。${if (isSelected) "選択中" else "選択"}"
            // stateDescription exists only from API 30, so older devices get just the content
            // description.
            if (Build.VERSION.SDK_INT >= 30) {
                button.stateDescription = if (isSelected) "選択中" else "未選択"
            }
        }
    }

    private fun onCaptureSettingChanged() {
        // Old probe results describe the previous settings, so they are cleared before the labels
        // are rebuilt.
        lastProbeSummary = null
        probeFailureNotice = null
        val preferences = selectedCapturePreferences()
        persistCapturePreferences(preferences)
        updateFormatPreferenceLabel(preferences)
        updateNoiseSuppressionUi()
    }

    /**
     * Seek bar progress is offset by 12 and clamped: progress 20 gives +8 dB, and progress 30
     * gives 18, clamped to 12.
     */
    private fun selectedCapturePreferences(): CapturePreferences = CapturePreferences(
        CaptureChannelMode.entries.getOrNull(channelModeSpinner.selectedItemPosition) ?: CaptureChannelMode.AUTO,
        (gainSeekBar.progress - 12).coerceIn(-12, 12),
        noiseReductionSwitch.isChecked &&
            noiseSuppressionAvailableForSelectedInput(),
    )

    private fun loadCapturePreferences(): CapturePreferences =
        captureSettingsStore.loadCapture(noiseCapability.available)

    private fun persistCapturePreferences(preferences: CapturePreferences) {
        // A failed save is kept as a notice and announced rather than thrown.
        if (!captureSettingsStore.saveCapture(preferences)) {
            probeFailureNotice = "設定を端末へ保存できませんでした。録音を始める前にもう一度確認してください。"
            announce(probeFailureNotice!!)
        }
    }

    private fun updateFormatPreferenceLabel(preferences: CapturePreferences) {
        formatProbeStatus.text = lastProbeSummary
            ?: "要求: ${preferences.channelMode.userLabel}。開始前にAndroid AudioRecordで開ける形式と経路を確認します。"
    }

    private fun updateGainLabel(gainDb: Int) {
        // Positive gains get an explicit plus: 5 shows "+5" while 0 and -3 show as is.
        val signed = if (gainDb > 0) "+$gainDb" else "$gainDb"
        val guard = if (clipGuardLive) "・クリップ保護 作動中" else "・クリップ保護あり"
        gainValueLabel.text = "$signed dB$guard"
        gainSeekBar.contentDescription = "Android側デジタルゲイン $signed デシベル"
    }

    private fun updateNoiseSuppressionUi() {
        val enabled = noiseReductionSwitch.isChecked && noiseCapability.available
        if (Build.VERSION.SDK_INT >= 30) {
            noiseReductionSwitch.stateDescription = if (enabled) "オン" else "オフ"
        }
        noiseReductionReason.text = when {
            // Device-wide unavailability takes precedence over a per-input block, and both take
            // precedence over the switch state.
            !noiseCapability.available -> noiseCapability.reason
            !noiseSuppressionAvailableForSelectedInput() -> "選択した入力では端末側ノイズ低減を有効にできませんでした。入力を変更すると再確認できます。"
            enabled -> "録音開始時にAudioRecordへ結び付け、実際に有効化できた場合だけ適用します。"
            else -> "利用可能です。現在はオフです。"
        }
    }

    private fun noiseSuppressionAvailableForSelectedInput(): Boolean {
        if (!noiseCapability.available) return false
        // With no blocked fingerprint, any input is allowed; otherwise a null selected input also
        // differs and passes.
        val blockedInput = noiseSuppressionUnavailableFingerprint ?: return true
        return selectedInput()?.stableFingerprint != blockedInput
    }

    /*
     * Turns one capture snapshot, plus flags kept on the activity, into the state of every control on
     * the recording screen. render reads the phase, or IDLE when there is no snapshot. It then sets
     * visibility, enabled state, labels and text for the record, mute, pause, recovery and share
     * controls, the capture-settings widgets and the stage texts. Settings widgets show the snapshot's
     * preferences while a capture owns them, and the user's selection otherwise. Stage, title, detail
     * and live texts come from MeetingUiPresenter and ProductNavigationPolicy, and the activity
     * overrides them only for the BEFORE stage and for capture continuing behind home.
     */
    private fun render(snapshot: CaptureSnapshot?) {
        // Runs before the unreadable check so permission UI stays current even on the early
        // return.
        updatePermissionUi()
        if (captureStateUnreadable) {
            renderUnreadableCaptureState()
            return
        }
        val phase = snapshot?.phase ?: CapturePhase.IDLE
        syncOnDeviceTranscript(snapshot, phase)
        // Needs both the error code and a fingerprint; the switch is turned off and the
        // preferences saved only if it was still checked.
        if (
            snapshot?.errorCode == CaptureFailureReason.NOISE_SUPPRESSION_UNAVAILABLE.wireCode &&
            snapshot.deviceFingerprint != null
        ) {
            noiseSuppressionUnavailableFingerprint = snapshot.deviceFingerprint
            if (noiseReductionSwitch.isChecked) {
                ignoreSettingsCallbacks = true
                noiseReductionSwitch.isChecked = false
                ignoreSettingsCallbacks = false
                persistCapturePreferences(selectedCapturePreferences())
            }
        }
        // Mute and clip-guard flags survive a pause but are reset in every other phase.
        if (phase !in setOf(CapturePhase.RECORDING, CapturePhase.PAUSED)) {
            liveSoftwareMuted = false
            clipGuardLive = false
        }
        // Removing the pending idle runnable stops it from clearing the meter later; meters and
        // waveform are zeroed outside RECORDING.
        if (phase != CapturePhase.RECORDING) {
            mainHandler.removeCallbacks(inputLevelIdleRunnable)
            leftLevel.progress = 0
            rightLevel.progress = 0
            liveWaveform.clear()
            homeInputLevelValue.text = homeInputLevelMeter.clear()
        }
        val active = phase in setOf(
            CapturePhase.PREPARING,
            CapturePhase.RECORDING,
            CapturePhase.PAUSED,
            CapturePhase.FINALIZING,
        )
        // In FINALIZING and RECOVERY_NEEDED a pending request to show home is dropped.
        if (phase in setOf(CapturePhase.FINALIZING, CapturePhase.RECOVERY_NEEDED)) {
            showHomeRequested = false
        }
        val captureContinuesBehindHome = ProductNavigationPolicy.activeCaptureContinuesBehindHome(
            phase = phase,
            homeRequested = showHomeRequested,
        )
        val canOfferStart = phase != CapturePhase.PREPARING &&
            phase != CapturePhase.RECORDING &&
            phase != CapturePhase.PAUSED &&
            phase != CapturePhase.FINALIZING &&
            phase != CapturePhase.RECOVERY_NEEDED
        // The button stays visible while capture continues behind home, where it returns to the
        // recording screen and is enabled even during an input probe.
        recordButton.visibility = if (canOfferStart || captureContinuesBehindHome) View.VISIBLE else View.GONE
        recordButton.isEnabled = captureContinuesBehindHome ||
            (canOfferStart && !inputProbeInProgress)
        // Cases are checked in order, so the behind-home label wins over the probe label, and the
        // permission label wins over the no-input label.
        val recordActionLabel = when {
            captureContinuesBehindHome -> "録音画面へ戻る"
            inputProbeInProgress -> "入力を確認中…"
            !hasAudioPermission() -> "マイクを許可して始める"
            inputs.isEmpty() -> "マイクを接続する"
            phase == CapturePhase.COMPLETE -> "新しい文字起こしを開始"
            else -> "文字起こしを開始"
        }
        // Icon-only capture button; the action label is exposed through the content description.
        recordButton.text = ""
        recordButton.contentDescription = recordActionLabel
        softwareMuteButton.visibility = if (phase == CapturePhase.RECORDING || phase == CapturePhase.PAUSED) {
            View.VISIBLE
        } else {
            View.GONE
        }
        recoverButton.visibility = if (phase == CapturePhase.RECOVERY_NEEDED) View.VISIBLE else View.GONE
        finalizeRecoveryButton.visibility = if (phase == CapturePhase.RECOVERY_NEEDED) View.VISIBLE else View.GONE
        // Recovery is offered only when the selected input's fingerprint equals the one stored in
        // the snapshot.
        val recoveryInputMatches = phase == CapturePhase.RECOVERY_NEEDED &&
            selectedInput()?.stableFingerprint == snapshot?.deviceFingerprint
        recoverButton.isEnabled = recoveryInputMatches && hasAudioPermission()
        // Finalizing without recovery needs the recorded sample rate and channel count.
        finalizeRecoveryButton.isEnabled = phase == CapturePhase.RECOVERY_NEEDED &&
            snapshot?.sampleRateHz != null &&
            snapshot.channelCount != null
        // Render replaces the label and icon together.
        pauseResumeButton.text = if (phase == CapturePhase.PAUSED) "会話を再開" else "一時停止"
        pauseResumeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            if (phase == CapturePhase.PAUSED) R.drawable.ic_product_play else R.drawable.ic_product_pause,
            0,
            0,
        )
        pauseResumeButton.contentDescription = if (phase == CapturePhase.PAUSED) {
            "同じマイクで文字起こしセッションを再開"
        } else {
            "文字起こしセッションを一時停止"
        }
        levelPanel.visibility = if (phase == CapturePhase.RECORDING) View.VISIBLE else View.GONE

        // Input selection is left open in RECOVERY_NEEDED, but the channel check is not.
        val inputsEnabled = !active && !inputProbeInProgress
        inputSpinner.isEnabled = inputsEnabled
        refreshDevicesButton.isEnabled = inputsEnabled
        channelCheckButton.isEnabled = inputsEnabled &&
            phase != CapturePhase.RECOVERY_NEEDED &&
            hasAudioPermission() &&
            inputs.isNotEmpty()
        // Unlike inputsEnabled, settings also lock in RECOVERY_NEEDED, so the recording's format
        // can't be changed before recovery.
        val settingsLocked = active || inputProbeInProgress || phase == CapturePhase.RECOVERY_NEEDED
        channelModeSpinner.isEnabled = !settingsLocked
        autoChannelButton.isEnabled = !settingsLocked
        monoChannelButton.isEnabled = !settingsLocked
        stereoChannelButton.isEnabled = !settingsLocked
        gainSeekBar.isEnabled = !settingsLocked
        // The noise switch additionally needs suppression to be available for the selected input.
        noiseReductionSwitch.isEnabled = !settingsLocked && noiseSuppressionAvailableForSelectedInput()
        settingsLockReason.visibility = if (settingsLocked) View.VISIBLE else View.GONE

        val snapshotOwnsSettings = active || phase == CapturePhase.RECOVERY_NEEDED
        // Falls back to the user's selection when the snapshot has no stored preferences.
        val displayedPreferences = if (snapshot != null && snapshotOwnsSettings) {
            snapshot.capturePreferences() ?: selectedCapturePreferences()
        } else {
            selectedCapturePreferences()
        }
        ignoreSettingsCallbacks = true
        channelModeSpinner.setSelection(
            CaptureChannelMode.entries.indexOf(displayedPreferences.channelMode).coerceAtLeast(0),
        )
        syncChannelModeButtons()
        // Progress is the gain offset by 12, so -12 dB shows as 0 and 0 dB as 12.
        gainSeekBar.progress = displayedPreferences.digitalGainDb + 12
        noiseReductionSwitch.isChecked = displayedPreferences.noiseSuppressionRequested
        ignoreSettingsCallbacks = false
        // Label and noise UI are updated after the guard is cleared.
        updateGainLabel(displayedPreferences.digitalGainDb)
        updateNoiseSuppressionUi()
        updateSoftwareMuteButton(snapshot)
        updateConnectionAndHardwareSummary(snapshot, phase)
        // While capture owns the settings, this shows requested versus effective format; after
        // COMPLETE, the saved request and the next one; otherwise probe text.
        formatProbeStatus.text = if (
            snapshot != null &&
            snapshot.sampleRateHz != null &&
            snapshot.channelCount != null &&
            snapshotOwnsSettings
        ) {
            val noise = when {
                // Applied is checked before requested, so a request the device did not honor shows
                // as not applied.
                snapshot.noiseSuppressionApplied -> "端末側ノイズ低減: 適用"
                snapshot.noiseSuppressionRequested -> "端末側ノイズ低減: 未適用"
                else -> "端末側ノイズ低減: オフ"
            }
            "要求: ${displayedPreferences.channelMode.userLabel} / " +
                "実効: ${snapshot.channelCount}ch・${snapshot.sampleRateHz} Hz。" +
                "$noise。DJI本体設定は変更していません。"
        } else if (
            phase == CapturePhase.COMPLETE &&
            snapshot?.sampleRateHz != null &&
            snapshot.channelCount != null
        ) {
            val saved = snapshot.capturePreferences()?.channelMode?.userLabel ?: "不明"
            "保存済み: 要求 $saved / 実効 ${snapshot.channelCount}ch・" +
                "${snapshot.sampleRateHz} Hz。" +
                "次回: ${displayedPreferences.channelMode.userLabel}。DJI本体設定は変更していません。"
        } else {
            // A stored probe summary replaces the default pre-start hint.
            lastProbeSummary ?: "要求: ${displayedPreferences.channelMode.userLabel}。" +
                "開始前にAndroid AudioRecordで開ける形式と経路を確認します。"
        }

        val liveState = liveUiState(snapshot)
        // Snapshot mute or the locally tracked mute both count as muted.
        val presentation = MeetingUiPresenter.present(
            phase = phase,
            hasAudioPermission = hasAudioPermission(),
            hasInputs = inputs.isNotEmpty(),
            probeFailed = probeFailureNotice != null,
            hasTranscript = !mobileTranscriptText.isNullOrBlank(),
            transcriptionInProgress = mobileTranscriptionInProgress,
            softwareMuted = snapshot?.softwareMuteEnabled == true || liveSoftwareMuted,
            recoveryInputMatches = recoveryInputMatches,
            userMessage = snapshot?.userMessage,
            live = liveState,
        )
        // The stage shown can differ from the presenter's stage when home is requested during
        // capture.
        val displayedStage = ProductNavigationPolicy.displayedStage(
            phase = phase,
            presentedStage = presentation.stage,
            homeRequested = showHomeRequested,
        )
        applyMeetingStage(displayedStage)
        activeActions.visibility = if (ProductNavigationPolicy.showLiveActions(phase, displayedStage)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // The banner only appears on the BEFORE stage while a capture keeps running behind it.
        backgroundRecordingBanner.visibility =
            if (displayedStage == MeetingUiStage.BEFORE && captureContinuesBehindHome) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // FINALIZING is excluded, so there is no back button once the capture is stopping.
        liveBackButton.visibility =
            if (
                displayedStage == MeetingUiStage.DURING &&
                phase in setOf(CapturePhase.PREPARING, CapturePhase.RECORDING, CapturePhase.PAUSED)
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        notificationButton.visibility = if (displayedStage == MeetingUiStage.BEFORE) View.VISIBLE else View.GONE
        meetingStageLabel.text = if (displayedStage == MeetingUiStage.BEFORE) {
            "会議前"
        } else {
            presentation.stepTitle
        }
        // Hour 11 picks the morning greeting, 12 to 17 the afternoon one, and 18 or later the
        // evening one.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        stateLabel.text = if (displayedStage == MeetingUiStage.BEFORE) {
            when {
                hour < 12 -> "おはようございます、タナカさん"
                hour < 18 -> "こんにちは、タナカさん"
                else -> "こんばんは、タナカさん"
            }
        } else {
            presentation.primaryMessage
        }
        // Behind-home text takes precedence over the BEFORE-stage tagline.
        statusDetail.text = if (captureContinuesBehindHome) {
            "録音は端末内で継続しています。ほかの画面を確認しても原音保存は止まりません。"
        } else if (displayedStage == MeetingUiStage.BEFORE) {
            "AIがあなたの音声を、価値ある知識に変換します。"
        } else {
            presentation.nextAction
        }
        renderLiveModelPreparation(displayedStage, liveState, presentation.liveCaptionNotice)
        liveStatusLabel.text = presentation.liveStatusLabel
        // A blank presenter caption is replaced by a status-specific placeholder; both the raw and
        // the filled caption go to the segment renderer.
        val liveCaption = presentation.liveCaption.ifBlank {
            when (liveState.status) {
                MobileLiveStatus.NOT_CONFIGURED -> "この端末では端末内ライブ字幕を利用できません。終了後の文字起こしを利用できます。"
                MobileLiveStatus.CONNECTING -> "接続後、ここに字幕が表示されます。"
                MobileLiveStatus.RETRYING -> "再接続しています。録音は継続しています。"
                MobileLiveStatus.DEGRADED -> "字幕の更新を待っています。録音は継続しています。"
                MobileLiveStatus.STOPPED -> "ライブ字幕は終了しました。"
                MobileLiveStatus.LIVE -> "音声を検出すると、ここに字幕が表示されます。"
            }
        }
        renderLiveTranscriptSegments(presentation.liveCaption, liveCaption)
        renderLiveAssistant(snapshot)
        renderOnlineMeetingAudio(snapshot, onlineMeetingAudioSnapshot)
        // Recovery explanation reuses the presenter's detail text.
        recoveryExplanation.text = presentation.nextAction
        // A finished transcript wins over progress text, progress over a stored status, and a
        // stored status over the fallback notice.
        transcriptPreview.text = when {
            phase == CapturePhase.COMPLETE && !mobileTranscriptText.isNullOrBlank() -> mobileTranscriptText
            phase == CapturePhase.COMPLETE && mobileTranscriptionInProgress ->
                mobileTranscriptStatus ?: "端末内AIで文字起こししています…"
            phase == CapturePhase.COMPLETE && mobileTranscriptStatus != null -> mobileTranscriptStatus
            phase == CapturePhase.COMPLETE -> "端末内文字起こしを利用できませんでした。原音は保持しています。"
            else -> "終了後の文字起こし結果がここに表示されます。"
        }
        // No snapshot shows a zero duration.
        timerLabel.text = formatDuration(snapshot?.elapsedMs(SystemClock.elapsedRealtime()) ?: 0L)

        // Snapshot errors take precedence over the probe failure notice.
        val errorText = when {
            snapshot?.errorCode != null -> humanError(snapshot.errorCode, snapshot.userMessage)
            probeFailureNotice != null -> probeFailureNotice
            else -> null
        }
        errorMessage.visibility = if (errorText == null) View.GONE else View.VISIBLE
        errorMessage.text = errorText.orEmpty()

        // Sharing needs COMPLETE and a package path that exists as a regular file.
        val packageFile = snapshot?.handoffPackagePath?.let(::File)
        val shareReady = phase == CapturePhase.COMPLETE && packageFile?.isFile == true
        shareButton.visibility = if (shareReady) View.VISIBLE else View.GONE
        shareButton.contentDescription = "原音と検証情報を含む音声ZIPを共有"
        // Order matters: a finished result or transcript outranks a shareable ZIP, and the
        // availability message only shows when no package file exists.
        handoffStatus.text = when {
            phase == CapturePhase.COMPLETE && mobileFinalResultReady ->
                "端末内で議事録・要約・決定事項・ToDoを作成しました。履歴で確認後に確定できます。原音も保持しています。"
            phase == CapturePhase.COMPLETE && !mobileTranscriptText.isNullOrBlank() ->
                "端末内プレビューを作成しました。議事録を準備しています。原音と検証情報を含む音声ZIPも共有できます。"
            shareReady -> "原音と検証情報を含む音声ZIPを共有できます。文字起こし本文の共有ではありません。"
            phase == CapturePhase.FINALIZING -> "音声ZIPを安全に作成しています…"
            phase == CapturePhase.RECOVERY_NEEDED -> "録音を復旧すると音声ZIPを作成できます。"
            phase == CapturePhase.RECORDING || phase == CapturePhase.PAUSED ->
                "録音中です。文字起こしと音声ZIPは終了後に利用できます。"
            phase == CapturePhase.COMPLETE && onDeviceTranscriber.isAvailable() ->
                "端末内で文字起こしと議事録を作成できます。"
            phase == CapturePhase.COMPLETE ->
                "この端末では端末内文字起こしを利用できません。原音の音声ZIPは共有できます。"
            else -> "終了後、利用可能な場合だけ端末内プレビューを生成します。原音は常に保持します。"
        }

        // Announces once per phase change, not on every render.
        if (previousAnnouncedPhase != phase) {
            stateLabel.announceForAccessibility(stateLabel.text)
            previousAnnouncedPhase = phase
        }
    }

    /*
     * Drives the meeting screen: applyMeetingStage picks which stage container is shown,
     * renderLiveTranscriptSegments turns a multi-line caption into stacked cards, and
     * syncOnDeviceTranscript keeps the transcript fields in step with the current capture snapshot.
     * After a session reaches COMPLETE, it first uses a saved final result, then a saved transcript,
     * and only otherwise starts on-device transcription. A saved or newly completed transcript goes to
     * schedulePostMeetingResult, which builds and saves the minutes on a single background thread and
     * then posts the outcome back to the UI thread. All per-session fields are cleared whenever the
     * session id changes.
     */
    /**
     * Exactly one of the four stage containers is visible. For AFTER, the after container, control
     * dock and results button show and the status card is hidden.
     */
    private fun applyMeetingStage(stage: MeetingUiStage) {
        findViewById<View>(R.id.statusCard).visibility = if (stage == MeetingUiStage.BEFORE) View.VISIBLE else View.GONE
        beforeMeetingContainer.visibility = if (stage == MeetingUiStage.BEFORE) View.VISIBLE else View.GONE
        duringMeetingContainer.visibility = if (stage == MeetingUiStage.DURING) View.VISIBLE else View.GONE
        afterMeetingContainer.visibility = if (stage == MeetingUiStage.AFTER) View.VISIBLE else View.GONE
        recoveryMeetingContainer.visibility = if (stage == MeetingUiStage.RECOVERY) View.VISIBLE else View.GONE
        controlDock.visibility = if (stage == MeetingUiStage.DURING) View.GONE else View.VISIBLE
        resultsButton.visibility = if (stage == MeetingUiStage.DURING) View.GONE else View.VISIBLE
        if (stage == MeetingUiStage.DURING && settingsExpanded) closeSettingsPanel()
    }

    /**
     * Example: the caption "a\n\n b \nc" gives the cards a, b and c. With nine non-blank lines,
     * only the last six are shown.
     */
    private fun renderLiveTranscriptSegments(caption: String, fallback: String) {
        // Only the most recent non-blank caption lines are shown.
        val segments = caption.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
            .takeLast(6)
        // A blank or whitespace-only caption falls back to the single preview text.
        if (segments.isEmpty()) {
            liveTranscriptList.removeAllViews()
            liveTranscriptList.visibility = View.GONE
            liveTranscriptPreview.visibility = View.VISIBLE
            liveTranscriptPreview.text = fallback
            return
        }
        liveTranscriptPreview.visibility = View.GONE
        liveTranscriptList.visibility = View.VISIBLE
        // Cleared before rebuilding so the cards from the previous render are not kept alongside
        // the new ones.
        liveTranscriptList.removeAllViews()
        segments.forEachIndexed { index, segment ->
            val segmentView = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.product_device_cell)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                contentDescription = "ライブ字幕。$segment"
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = if (index == 0) 0 else dp(6) }
            }
            segmentView.addView(TextView(this).apply {
                text = "ライブ字幕"
                setTextColor(getColor(R.color.primary))
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
            })
            segmentView.addView(TextView(this).apply {
                text = segment
                setTextColor(getColor(R.color.ink))
                textSize = 16f
                setLineSpacing(dp(2).toFloat(), 1f)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(4) }
            })
            liveTranscriptList.addView(segmentView)
        }
    }

    private fun syncOnDeviceTranscript(snapshot: CaptureSnapshot?, phase: CapturePhase) {
        // With no snapshot, every transcript and post-meeting field is cleared.
        if (snapshot == null) {
            transcriptSessionId = null
            mobileTranscriptText = null
            mobileTranscriptStatus = null
            mobileTranscriptionInProgress = false
            postMeetingProcessingSessionId = null
            postMeetingAttemptedSessionId = null
            mobileFinalResultReady = false
            return
        }
        if (transcriptSessionId != snapshot.sessionId) {
            transcriptSessionId = snapshot.sessionId
            mobileTranscriptText = null
            mobileTranscriptStatus = null
            mobileTranscriptionInProgress = false
            postMeetingProcessingSessionId = null
            postMeetingAttemptedSessionId = null
            mobileFinalResultReady = false
        }
        // Work starts only once capture is COMPLETE, and it is skipped while a transcription runs
        // or after text already exists.
        if (phase != CapturePhase.COMPLETE || mobileTranscriptionInProgress || mobileTranscriptText != null) return

        // A failing final-result load counts as absent and falls through to the transcript store.
        val existingFinal = runCatching { finalResultStore.load(snapshot) }.getOrNull()
        if (existingFinal != null) {
            mobileFinalResultReady = true
            mobileTranscriptText = existingFinal.transcriptText
            mobileTranscriptStatus = "端末内の議事録を読み込みました"
            return
        }

        // A throwing transcript load is reported as a status and returns, so no fresh
        // transcription starts.
        val existing = runCatching { mobileTranscriptStore.load(snapshot) }.getOrElse {
            mobileTranscriptStatus = "端末内の文字起こし結果を検証できません。音声は保持し、PCのローカルAIへ渡せます。"
            return
        }
        if (existing != null) {
            mobileTranscriptText = existing.text
            mobileTranscriptStatus = "端末内プレビューを読み込みました"
            schedulePostMeetingResult(snapshot, existing)
            return
        }
        // Any status left from an earlier outcome, such as an unavailable recognizer or a failed
        // save, prevents another attempt. Only a session change or a null snapshot clears it.
        if (mobileTranscriptStatus != null) return

        val transcriber = onDeviceTranscriber
        if (!transcriber.isAvailable()) {
            mobileTranscriptStatus = "この端末ではオンデバイス日本語認識を利用できません。PCのローカルAIへ渡してください。"
            return
        }
        // Set before transcribe is called, so repeated syncs during startup do not launch a second
        // run.
        mobileTranscriptionInProgress = true
        mobileTranscriptStatus = "端末内AIを準備しています…"
        transcriber.transcribe(snapshot, store.originalFile(snapshot.sessionId)) { update ->
            // Updates for a session that is no longer current are ignored.
            if (snapshot.sessionId != transcriptSessionId) return@transcribe
            when (update) {
                OnDeviceTranscriptUpdate.Preparing -> {
                    mobileTranscriptionInProgress = true
                    mobileTranscriptStatus = "端末内AIを準備しています…"
                }
                is OnDeviceTranscriptUpdate.Partial -> {
                    mobileTranscriptionInProgress = true
                    mobileTranscriptText = update.text
                    mobileTranscriptStatus = "端末内プレビューを作成中"
                }
                is OnDeviceTranscriptUpdate.Complete -> {
                    // A failed save drops the preview text and sets a status, which also keeps
                    // this session from retranscribing.
                    val saved = runCatching { mobileTranscriptStore.save(snapshot, update.text) }.getOrNull()
                    mobileTranscriptionInProgress = false
                    if (saved == null) {
                        mobileTranscriptText = null
                        mobileTranscriptStatus = "文字起こし結果を安全に保存できませんでした。音声は保持しています。"
                    } else {
                        mobileTranscriptText = saved.text
                        mobileTranscriptStatus = "端末内プレビューを作成しました。議事録を準備しています…"
                        schedulePostMeetingResult(snapshot, saved)
                    }
                }
                is OnDeviceTranscriptUpdate.Unavailable -> {
                    mobileTranscriptionInProgress = false
                    mobileTranscriptText = null
                    // Known reason codes get specific messages, and any other code gets the
                    // generic one.
                    mobileTranscriptStatus = when (update.reasonCode) {
                        "japanese_on_device_model_unavailable" -> "日本語のオンデバイス認識モデルがありません。PCのローカルAIへ渡せます。"
                        "audio_source_not_supported" -> "この端末の認識サービスは保存音声の入力に対応していません。PCのローカルAIへ渡せます。"
                        else -> "端末内文字起こしを利用できません。音声は保持し、PCのローカルAIへ渡せます。"
                    }
                }
            }
            // Each update re-renders from a freshly loaded snapshot, not from the captured one.
            render(safeLoadCurrent())
        }
    }

    private fun schedulePostMeetingResult(snapshot: CaptureSnapshot, transcript: MobileTranscriptArtifact) {
        // Guards against duplicate submission. A second call for the same session returns whether
        // the job is running or has already been tried.
        if (snapshot.phase != CapturePhase.COMPLETE ||
            postMeetingProcessingSessionId == snapshot.sessionId ||
            postMeetingAttemptedSessionId == snapshot.sessionId
        ) {
            return
        }
        // Both ids are set before submitting, so syncs that arrive while the job runs do not queue
        // it again.
        postMeetingProcessingSessionId = snapshot.sessionId
        postMeetingAttemptedSessionId = snapshot.sessionId
        mobileFinalResultReady = false
        try {
            postMeetingExecutor.execute {
                // This runs on the executor thread. The on-device processor builds the minutes from
                // the transcript, and applyPostMeetingResult saves them and posts the outcome back to
                // the UI thread.
                applyPostMeetingResult(snapshot, transcript)
            }
        } catch (exception: RejectedExecutionException) {
            // A rejected submission frees the processing id but keeps the attempted id, so this
            // session is not retried automatically.
            postMeetingProcessingSessionId = null
            mobileTranscriptStatus = "議事録を作成できませんでした。文字起こしと原音は保持しています。"
        }
    }

    /*
     * Shows the state of an audio capture session and the connected microphone inputs, and turns the
     * outcome of on-device post-meeting processing into a status message. Input lists are read on a
     * single background thread, and the result is applied on the UI thread only if no newer refresh
     * has started since. A generation counter tracks this. Post-meeting results are ingested on the
     * calling thread, then the UI update is posted. That update is dropped if the transcript session
     * has changed or the activity is going away. Background work only captures copies of values such
     * as the generation, the snapshot and fingerprints; it never reads the mutable fields directly.
     */
    private fun applyPostMeetingResult(
        snapshot: CaptureSnapshot,
        transcript: MobileTranscriptArtifact
    ) {
        val processor = OnDevicePostMeetingFinalProcessor(transcript)
        // Ingestion runs before the hop to the UI thread, so a slow processor never blocks
        // rendering; only the outcome crosses threads.
        val outcome = finalResultIngestionController.ingest(snapshot, processor)
        runOnUiThread {
            // A result for a session that is no longer the current transcript session must not
            // overwrite that session's status or readiness flag.
            if (snapshot.sessionId != transcriptSessionId || isFinishing || isDestroyed) return@runOnUiThread
            // Cleared for both outcomes, so a failed run does not leave the session marked as
            // still processing.
            postMeetingProcessingSessionId = null
            when (outcome) {
                is FinalResultIngestionOutcome.Saved -> {
                    mobileFinalResultReady = true
                    mobileTranscriptStatus = "端末内で議事録・要約・決定事項・ToDoを作成しました。履歴で確認してください。"
                }
                is FinalResultIngestionOutcome.Failed -> {
                    mobileFinalResultReady = false
                    mobileTranscriptStatus = postMeetingFailureText(outcome.reason)
                }
            }
            render(safeLoadCurrent())
        }
    }

    /**
     * Related failures share a message: both source states say verification is incomplete, and the
     * three processing and publishing failures share one save failure. Every message says the
     * transcript and raw audio are kept.
     */
    private fun postMeetingFailureText(reason: FinalResultIngestionFailure): String = when (reason) {
        FinalResultIngestionFailure.SOURCE_NOT_READY,
        FinalResultIngestionFailure.SOURCE_CHANGED -> "録音の検証が完了していないため、議事録をまだ作成できません。文字起こしと原音は保持しています。"
        FinalResultIngestionFailure.LIVE_EVIDENCE_UNVERIFIED -> "会議中の字幕との差分を検証できませんでした。文字起こしと原音は保持しています。"
        FinalResultIngestionFailure.PROCESSOR_FAILED,
        FinalResultIngestionFailure.RESULT_INVALID,
        FinalResultIngestionFailure.PUBLISH_FAILED -> "議事録を安全に保存できませんでした。文字起こしと原音は保持しています。"
    }

    private fun updateSoftwareMuteButton(snapshot: CaptureSnapshot?) {
        // A null snapshot falls back to the live flag alone; either source being true shows the
        // unmute label.
        val muted = snapshot?.softwareMuteEnabled == true || liveSoftwareMuted
        softwareMuteButton.text = if (muted) "アプリ内ミュートを解除" else "アプリ内ミュート"
        softwareMuteButton.contentDescription = if (muted) {
            "アプリ内ソフトウェアミュートを解除。DJI送信機本体のミュートには影響しません"
        } else {
            "アプリ内ソフトウェアミュートを有効にする。保存音声だけを消音します"
        }
    }

    private fun updateConnectionAndHardwareSummary(snapshot: CaptureSnapshot?, phase: CapturePhase) {
        val selected = selectedInput()
        val sessionInput = InputSelectionPolicy.uniqueByFingerprint(inputs, snapshot?.deviceFingerprint)
        // Recording with a resolved session input gets the recording style. Outside recording, a
        // spinner selection gets the normal style. Everything else, including recording with no
        // matched input, gets the warning style.
        when {
            phase == CapturePhase.RECORDING && sessionInput != null -> {
                connectionSummary.setBackgroundResource(R.drawable.connection_pill_recording_background)
                connectionSummary.setTextColor(getColor(R.color.record))
            }
            phase != CapturePhase.RECORDING && selected != null -> {
                connectionSummary.setBackgroundResource(R.drawable.connection_pill_background)
                connectionSummary.setTextColor(getColor(R.color.primary_dark))
            }
            else -> {
                connectionSummary.setBackgroundResource(R.drawable.connection_pill_warning_background)
                connectionSummary.setTextColor(getColor(R.color.warning))
            }
        }
        // Branch order matters: a RECORDING phase is handled before the selection check, so the
        // spinner selection is never shown while recording.
        connectionSummary.text = when {
            phase == CapturePhase.RECORDING && sessionInput != null -> "録音中｜${inputChoiceLabel(sessionInput)}"
            phase == CapturePhase.RECORDING -> "録音中｜マイク接続を確認中"
            phase == CapturePhase.RECOVERY_NEEDED && sessionInput == null -> "マイク切断｜保存済み音声あり"
            selected != null -> "${inputChoiceLabel(selected)} 選択済み"
            else -> "マイク未接続"
        }
        connectionSummary.contentDescription = when {
            phase == CapturePhase.RECORDING && sessionInput != null -> "録音中。${inputChoiceLabel(sessionInput)}への経路を確認済みです"
            phase == CapturePhase.RECORDING -> "録音中。マイク接続の確認中です"
            phase == CapturePhase.RECOVERY_NEEDED && sessionInput == null -> "マイクが切断されました。保存済み音声は保持しています"
            selected != null -> "${inputChoiceLabel(selected)}を選択しています。録音開始時に経路を確認します"
            else -> "マイク未接続。デバイス設定を開いてください"
        }
        // The input bound to the session takes precedence over the spinner selection when choosing
        // which device to describe.
        val describedInput = sessionInput ?: selected
        // The DJI check is a case-insensitive substring match on the display name, so a null input
        // or a missing name counts as not DJI.
        val isDji = describedInput?.displayName?.contains("DJI", ignoreCase = true) == true
        djiHardwareStatus.text = if (isDji) {
            "DJI入力を検出しました。Android側のチャンネル、ゲイン、ノイズ低減、ソフトミュートを操作できます。本体のAI NC、トーン、Adaptive Gain、電池、FWは公開API未確認のため読取・変更していません。"
        } else {
            "DJI入力は未検出です。接続後に再検索してください。本体設定を変更したような表示は行いません。"
        }
    }

    private fun refreshInputs(
        announce: Boolean = false,
        markInterruptedSessionForRecovery: Boolean = false
    ) {
        val generation = ++inputRefreshGeneration
        // The snapshot and the current selection are captured before the list is cleared, because
        // clearing inputs changes what selectedInput can return.
        val captureSnapshot = safeLoadCurrent(markInterruptedSessionForRecovery)
        val previousSelection = selectedInput()
        // Only a PAUSED or RECOVERY_NEEDED session keeps its device fingerprint for reselection;
        // any other phase passes null.
        val preservedSessionFingerprint = captureSnapshot
            ?.takeIf { snapshot ->
                snapshot.phase == CapturePhase.PAUSED ||
                    snapshot.phase == CapturePhase.RECOVERY_NEEDED
            }
            ?.deviceFingerprint
        // Until the background result arrives, the list is empty and the spinner is disabled, so
        // no stale device can be picked.
        inputs = emptyList()
        inputSpinner.isEnabled = false
        connectionSummary.text = "接続マイクを確認中…"
        render(captureSnapshot)
        try {
            inputRefreshExecutor.execute {
                val refresh = try {
                    InputRefreshResult(
                        inputs = inputCatalog.list(),
                        lastSuccessfulFingerprint = successfulInputStore.load(),
                        lastUserChoiceFingerprint = captureSettingsStore.loadSelectedInputFingerprint()
                    )
                } catch (_: Throwable) {
                    InputRefreshResult(
                        inputs = emptyList(),
                        lastSuccessfulFingerprint = null,
                        lastUserChoiceFingerprint = null
                    )
                }
                runOnUiThread {
                    // Skips the update if the activity is closing or a newer refresh has started.
                    if (isFinishing || isDestroyed || generation != inputRefreshGeneration) return@runOnUiThread
                    applyInputRefresh(
                        refresh = refresh,
                        snapshot = captureSnapshot,
                        activeFingerprint = preservedSessionFingerprint,
                        routeFingerprint = previousSelection?.stableFingerprint,
                        announce = announce
                    )
                }
            }
        } catch (_: RejectedExecutionException) {
            // The executor no longer accepts work; this refresh is skipped.
        }
    }

    /*
     * Lets the user pick a microphone input and, before the recording foreground service starts,
     * checks that input on a background thread by routing it and opening it briefly. applyInputRefresh
     * fills the spinner and picks which input is selected from stored fingerprints. It then attaches a
     * listener that saves each new choice and renders the screen again. startRecording runs a series
     * of checks, then sets inputProbeInProgress and hands the probe to a single-thread executor. The
     * result comes back through runOnUiThread, which clears the flag and either starts the service or
     * stores and announces a failure message.
     */
    private fun applyInputRefresh(
        refresh: InputRefreshResult,
        snapshot: CaptureSnapshot?,
        activeFingerprint: String?,
        routeFingerprint: String?,
        announce: Boolean,
    ) {
        inputs = refresh.inputs
        val labels = if (inputs.isEmpty()) listOf("入力が見つかりません") else inputs.map(::inputChoiceLabel)
        // The listener is removed before the adapter is replaced and setSelection is called, so
        // the selection made by code does not run the save-and-render path. The listener is
        // attached again further down.
        inputSpinner.onItemSelectedListener = null
        inputSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        if (inputs.isNotEmpty()) {
            // The active fingerprint, or the route fingerprint when there is none, is passed
            // together with the last successful and last user-chosen fingerprints. requireNotNull
            // throws IllegalArgumentException if the policy returns null for a non-empty list.
            val selectedIndex = requireNotNull(
                InputSelectionPolicy.selectIndex(
                    inputs,
                    activeFingerprint ?: routeFingerprint,
                    refresh.lastSuccessfulFingerprint,
                    refresh.lastUserChoiceFingerprint
                )
            )
            inputSpinner.setSelection(selectedIndex)
            val input = inputs[selectedIndex]
            inputSpinner.contentDescription = "文字起こしに使用するマイク入力。現在は${inputChoiceLabel(input)}"

            // The detail text says the input was verified only when its fingerprint equals the one
            // from the last successful recording.
            deviceDetail.text = "端末名: ${input.displayName}。${input.friendlySummary}。" +
                if (input.stableFingerprint == refresh.lastSuccessfulFingerprint) "前回の録音で確認済みです。"
                else "対応形式は開始時にAudioRecordで実測します。"
        } else {
            deviceDetail.text = "本体マイクまたはUSBレシーバーを接続し、「入力を再検索」を押してください。"
        }
        // A null snapshot, with no capture state loaded, is treated as IDLE.
        val phase = snapshot?.phase ?: CapturePhase.IDLE
        updateConnectionAndHardwareSummary(snapshot, phase)
        inputSpinner.onItemSelectedListener = SimpleItemSelectedListener {
            selectedInput()?.let { input ->
                if (input.stableFingerprint != noiseSuppressionUnavailableFingerprint) {
                    noiseSuppressionUnavailableFingerprint = null
                }
                probeFailureNotice = null
                inputSpinner.contentDescription = "文字起こしに使用するマイク入力。現在は${inputChoiceLabel(input)}"
                // If saving fails, the user is told, but the selection and the rendering still go
                // ahead.
                if (!captureSettingsStore.saveSelectedInputFingerprint(input.stableFingerprint)) {
                    announce("選択したマイクを次回用に保存できませんでした")
                }
                deviceDetail.text = "端末名: ${input.displayName}。${input.friendlySummary}。対応形式は開始時にAudioRecordで実測します。"
                val currentSnapshot = safeLoadCurrent()
                val currentPhase = currentSnapshot?.phase ?: CapturePhase.IDLE
                updateConnectionAndHardwareSummary(currentSnapshot, currentPhase)
                render(currentSnapshot)
            }
        }
        if (announce) {
            announce("入力を${inputs.size}件見つけました")
        }
        render(snapshot)
    }

    /**
     * Returns null when inputs is empty, even though the spinner still shows the placeholder label
     * at position 0. It also returns null when nothing is selected and the position is -1.
     */
    private fun selectedInput(): AudioInputDescriptor? = inputs.getOrNull(inputSpinner.selectedItemPosition)

    private fun inputChoiceLabel(input: AudioInputDescriptor): String {
        val base = when {
            input.isUsb -> "USBマイク"
            input.isBluetooth -> "Bluetoothマイク"
            input.isExternal -> "外部マイク"
            else -> "本体マイク"
        }
        // Peers must match the USB flag, the external flag and the transport label, ignoring case.
        // isBluetooth is not compared.
        val sameKindPeers = inputs.filter {
            it.isUsb == input.isUsb &&
                it.isExternal == input.isExternal &&
                it.transportLabel.equals(input.transportLabel, ignoreCase = true)
        }
        // For example, two external USB inputs are labelled "USBマイク 1" and "USBマイク 2" by their
        // order in inputs. Non-external inputs never get a number.
        if (sameKindPeers.size > 1 && input.isExternal) {
            val index = sameKindPeers.indexOfFirst { it.id == input.id }
            return "$base ${index + 1}"
        }
        return base
    }

    private fun startRecording() {
        showHomeRequested = false
        // The checks run in a fixed order: unreadable state, a running probe, a busy capture
        // phase, permission, and then whether an input is present. Each failing check returns
        // without starting anything.
        if (captureStateUnreadable) { announce("保存状態を確認できないため、新しい録音は開始していません"); return }
        if (inputProbeInProgress) { announce("マイク入力を確認中です"); return }
        val currentSnapshot = safeLoadCurrent()
        val currentPhase = currentSnapshot?.phase ?: CapturePhase.IDLE
        if (currentPhase in setOf(CapturePhase.PREPARING, CapturePhase.RECORDING, CapturePhase.PAUSED, CapturePhase.FINALIZING, CapturePhase.RECOVERY_NEEDED)) {
            announce("進行中の録音または復旧を先に完了してください")
            return
        }
        // After asking for permission the method returns, so the user has to press start again
        // once permission is granted.
        if (!hasAudioPermission()) { requestAudioPermission(); return }
        val input = selectedInput()
        if (input == null) { announce("マイク入力が見つかりません"); return }
        if (!captureSettingsStore.saveSelectedInputFingerprint(input.stableFingerprint)) {
            announce("選択したマイクを次回用に保存できませんでした")
        }
        val preferences = selectedCapturePreferences()
        persistCapturePreferences(preferences)

        // The flag is set and the screen rendered before the work is queued, so a second tap
        // during the probe is rejected.
        inputProbeInProgress = true
        lastProbeSummary = null
        probeFailureNotice = null
        render(safeLoadCurrent())
        // Route the selected input and open it briefly off the UI thread before starting the service.
        inputProbeExecutor.execute {
            // runCatching turns any throwable from the lookup, routing or probe into a failed
            // Result that is handled on the UI thread.
            val result = runCatching {
                // The input is looked up again by id and must still have the same fingerprint. If
                // the device vanished or was swapped since it was selected, INPUT_CHANGED is
                // thrown.
                val device = inputCatalog.find(input.id)?.takeIf {
                    it.second.stableFingerprint == input.stableFingerprint
                }?.first ?: throw SafeCaptureException(CaptureFailureReason.INPUT_CHANGED)
                val controller = AudioRouteController(applicationContext)
                try {
                    val route = controller.acquireForInput(device)
                    // The nested finally blocks always close the route before the controller, even
                    // when the probe throws.
                    try {
                        // An acquired route that is not active counts as a route mismatch, and the
                        // probe is not run.
                        if (!route.isActive) {
                            throw SafeCaptureException(CaptureFailureReason.INPUT_ROUTE_MISMATCH)
                        }
                        AudioCaptureEngine(applicationContext).probe(input.id, preferences)
                    } finally {
                        route.close()
                    }
                } finally {
                    controller.close()
                }
            }
            runOnUiThread {
                // If the activity is finishing or destroyed, the callback returns before
                // inputProbeInProgress is cleared.
                if (isFinishing || isDestroyed) return@runOnUiThread
                inputProbeInProgress = false
                result.onSuccess { probe ->
                    probeFailureNotice = null
                    // The summary shows the channel count and sample rate that the probe actually
                    // measured.
                    lastProbeSummary = "確認済み: AudioRecord開始・${probe.channelCount}ch・${probe.sampleRateHz} Hz・選択経路。音声は保存していません。DJI本体設定は変更していません。"
                    updateFormatPreferenceLabel(preferences)
                    startForegroundServiceCompat(
                        RecordingForegroundService.command(
                            this,
                            "ai.ogin.voice.action.START_RECORDING",
                            input.id,
                            preferences,
                            input.stableFingerprint
                        )
                    )
                }.onFailure { failure ->
                    lastProbeSummary = probeFailureText(failure)
                    probeFailureNotice = lastProbeSummary
                    // When noise suppression is unavailable, the input's fingerprint is remembered
                    // and the switch is turned off inside the ignoreSettingsCallbacks guard. The
                    // preferences are then rebuilt from the controls and saved.
                    if (failure is SafeCaptureException &&
                        (failure.reason == CaptureFailureReason.NOISE_SUPPRESSION_UNAVAILABLE)) {
                            noiseSuppressionUnavailableFingerprint = input.stableFingerprint
                            ignoreSettingsCallbacks = true
                            noiseReductionSwitch.isChecked = false
                            ignoreSettingsCallbacks = false
                            persistCapturePreferences(selectedCapturePreferences())
                    }
                    // The format label uses the preferences that were probed, not the ones rebuilt
                    // above.
                    updateFormatPreferenceLabel(preferences)
                    // lastProbeSummary was just set from probeFailureText, which returns a
                    // non-null String.
                    announce(lastProbeSummary!!)
                    render(safeLoadCurrent())
                }
            }
        }
    }

    /**
     * SafeCaptureException shows its reason's message, and AudioRouteException shows the route
     * mismatch message. Any other throwable gets a generic message suggesting a return to
     * automatic channels or a check of the connection.
     */
    private fun probeFailureText(failure: Throwable): String = when (failure) {
        is SafeCaptureException -> failure.reason.userMessage
        is AudioRouteException -> CaptureFailureReason.INPUT_ROUTE_MISMATCH.userMessage
        else -> "この設定でマイクを開始・経路確認できませんでした。チャンネルを自動に戻すか、接続を確認してください。"
    }

    /*
     * Runs a voice capture screen that does three things. It runs a short channel check through
     * ChannelCheckRunner and shows its progress and result in dialogs through the Listener callbacks.
     * It shares a handoff ZIP only after checking it, and it locks every control when the stored
     * capture state cannot be read. safeLoadCurrent is the single path to the store, and it keeps
     * captureStateUnreadable current. The lateinit store, runner and views must be assigned before any
     * of these methods or callbacks run.
     */
    private lateinit var recordingTimer: TextView

    /**
     * Without the microphone permission this only asks for it and returns, so the user has to
     * start the check again after granting it. It also returns silently when no input is selected.
     */
    private fun startChannelCheck() {
        if (!hasAudioPermission()) {
            requestAudioPermission()
            return
        }
        val input = selectedInput() ?: return
        // The dialog is shown before the runner starts, so the first prompt already has a dialog
        // to update. Because it is not cancelable, only the negative button closes it early, and
        // that button cancels the runner.
        channelDialog = AlertDialog.Builder(this)
            .setTitle("送信機2台の左右を確認")
            .setMessage("8秒間だけ入力レベルを確認します。音声は保存しません。まず送信機1、次に送信機2へ話してください。")
            .setNegativeButton("中止") { _, _ -> channelCheck.cancel() }
            .setCancelable(false)
            .show()
        channelCheck.start(input.id)
    }

    override fun onPrompt(message: String, leftLevel: Int, rightLevel: Int) {
        channelDialog?.setMessage(
            "$message\n\n左 ${leftLevel}%　右 ${rightLevel}%\n音声は保存していません。",
        )
    }

    override fun onComplete(classification: ChannelCheckClassification, channelCount: Int) {
        // The when expression has no else branch, so adding a classification value forces a new
        // message here. channelCount is used only in the mono or mirrored message.
        val message = when (classification) {
            ChannelCheckClassification.STEREO_SEPARATED ->
                "左右分離と送信機ラベルの確認が完了しました。実際の録音でもメーターを確認してください。"
            ChannelCheckClassification.IDENTITY_CONFIRMATION_REQUIRED ->
                "前半と後半で反対側の信号を検出しました。ただし送信機の識別は音だけで判定できないため、送信機1/2の割当は未確定です。"
            ChannelCheckClassification.MONO_OR_MIRRORED ->
                "現在の経路は${channelCount}チャンネルで、左右分離を確認できませんでした。レシーバーの出力モードを確認してください。"
            ChannelCheckClassification.SIGNAL_TOO_LOW ->
                "入力が小さく判定できませんでした。送信機のミュートとゲインを確認して再試行してください。"
        }
        channelDialog?.dismiss()
        AlertDialog.Builder(this)
            .setTitle("確認結果")
            .setMessage("$message\n\nこれは簡易確認です。DJI MIC MINI 2Sの互換性合格を示すものではありません。")
            .setPositiveButton("閉じる", null)
            .show()
    }

    /**
     * Shows the failure's own userMessage unchanged, after closing the progress dialog.
     */
    override fun onFailure(failure: ChannelCheckFailure) {
        channelDialog?.dismiss()
        AlertDialog.Builder(this)
            .setTitle("入力を確認できませんでした")
            .setMessage(failure.userMessage)
            .setPositiveButton("閉じる", null)
            .show()
    }

    private fun shareHandoff() {
        // A missing snapshot, path, digest or byte count ends the share silently with no error
        // shown. Only a failed location or integrity check shows a message.
        val snapshot = safeLoadCurrent() ?: return
        val packagePath = snapshot.handoffPackagePath ?: return
        val packageFile = File(packagePath)
        val expectedSha256 = snapshot.handoffPackageSha256 ?: return
        val expectedByteCount = snapshot.handoffPackageByteCount ?: return
        // canonicalFile resolves symlinks and ".." segments, so the check compares real paths. A
        // file in a subdirectory of handoff fails the check too, because its parent is not exactly
        // this directory.
        val parent = File(filesDir, "handoff").canonicalFile
        // Only share a package that sits directly in the handoff directory and matches its recorded digest.
        if (
            packageFile.canonicalFile.parentFile != parent ||
            !ArtifactIntegrity.matches(packageFile, expectedByteCount, expectedSha256)
        ) {
            errorMessage.visibility = View.VISIBLE
            errorMessage.setText("共有パッケージを安全に開けませんでした。原音は端末に保持しています。")
            return
        }
        // The content URI is built from the session id and the file, so the raw file path never
        // leaves the app.
        val uri = HandoffFileProvider.uriFor(this, snapshot.sessionId, packageFile)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "OginAI Voice ${snapshot.meetingId}")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting the URI in clipData as well as EXTRA_STREAM makes the read-permission flag
            // apply to it for the app the user picks from the chooser.
            clipData = ClipData.newRawUri("OginAI Voice handoff", uri)
        }
        startActivity(Intent.createChooser(intent, "音声ZIPを共有"))
    }

    private fun updatePermissionUi() {
        val granted = hasAudioPermission()
        permissionStatus.text = if (granted) {
            "マイクの使用を許可済み"
        } else {
            "マイクの許可が必要です。音声は端末内だけに保存します。"
        }
        permissionButton.visibility = if (granted) View.GONE else View.VISIBLE
    }

    /**
     * With markInterrupted set, this calls store.markInterruptedIfStale instead of loadCurrent.
     * Null comes back both when the load throws and when the store itself returns null. Callers
     * tell the two apart with captureStateUnreadable.
     */
    private fun safeLoadCurrent(markInterrupted: Boolean = false): CaptureSnapshot? =
        try {
            val loaded = if (markInterrupted) {
                store.markInterruptedIfStale()
            } else {
                store.loadCurrent()
            }
            captureStateUnreadable = false
            loaded
        } catch (_: Exception) {
            // A failed load is recorded as unreadable state instead of being propagated.
            captureStateUnreadable = true
            null
        }

    /**
     * Hides every recording, recovery and share control and disables input selection and audio
     * settings. This leaves no action that could start a new capture over state that could not be
     * read.
     */
    private fun renderUnreadableCaptureState() {
        applyMeetingStage(MeetingUiStage.RECOVERY)
        liveBackButton.visibility = View.GONE
        notificationButton.visibility = View.GONE
        backgroundRecordingBanner.visibility = View.GONE
        recordButton.visibility = View.GONE
        activeActions.visibility = View.GONE
        softwareMuteButton.visibility = View.GONE
        recoverButton.visibility = View.GONE
        finalizeRecoveryButton.visibility = View.GONE
        levelPanel.visibility = View.GONE
        shareButton.visibility = View.GONE

        inputSpinner.isEnabled = false
        refreshDevicesButton.isEnabled = false
        channelCheckButton.isEnabled = false

        channelModeSpinner.isEnabled = false
        autoChannelButton.isEnabled = false
        monoChannelButton.isEnabled = false
        stereoChannelButton.isEnabled = false
        gainSeekBar.isEnabled = false
        noiseReductionSwitch.isEnabled = false
        settingsLockReason.visibility = View.VISIBLE
        meetingStageLabel.text = "安全停止"
        stateLabel.text = "会話データを確認できません"
        statusDetail.text = "データを削除せず、安全側で停止しています。"
        recoveryExplanation.text = "保存状態を確認できないため、新しい録音で上書きしていません。原音は端末内に保持しています。"
        errorMessage.visibility = View.VISIBLE
        errorMessage.setText("アプリデータを消去せず、復旧用データを保全してください。")
        handoffStatus.text = "安全を確認できるまで共有を停止しています。"
        // Reads the new state label aloud to screen reader users once all the text has been set.
        stateLabel.announceForAccessibility(stateLabel.text)
    }

    /**
     * Checks the permission on every call instead of caching it, so a permission revoked while the
     * app runs is noticed the next time it is checked.
     */
    private fun hasAudioPermission(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /*
     * Shows the state of capture and live captions, and walks the user through getting microphone
     * access and preparing the on-device live caption model. Broadcasts for capture, level,
     * live-caption and meeting-audio changes come in through a receiver registered for this app only.
     * liveUiState turns a capture snapshot into a MobileLiveUiState, caching the stored live snapshot
     * for each session, and renderLiveModelPreparation uses that state with liveModelPreparation to
     * set the availability text and the setup button. liveUiStore and both views are lateinit, so they
     * must be set before either method runs.
     */
    private fun requestAudioPermission() {
        // RECORD_AUDIO is always requested; POST_NOTIFICATIONS is added only on API 33+ and only
        // while it is not yet granted.
        val permissions = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        requestPermissions(
            permissions.toTypedArray(),
            7301
        )
    }

    /**
     * The positive button opens this app's details page in system settings through a package: URI;
     * the negative button just closes the dialog.
     */
    private fun showPermissionSettingsDialog() {
        AlertDialog.Builder(this)
            .setTitle("マイクを許可してください")
            .setMessage("設定でマイクを許可すると会話を文字起こしへ進められます。許可前に音声へアクセスすることはありません。")
            .setNegativeButton("あとで", null)
            .setPositiveButton("設定を開く") { _, _ ->
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                )
            }
            .show()
    }

    private fun registerStateReceiver() {
        val filter = IntentFilter().apply {
            addAction("ai.ogin.voice.action.CAPTURE_STATE_CHANGED")
            addAction("ai.ogin.voice.action.CAPTURE_LEVEL_CHANGED")
            addAction("ai.ogin.voice.action.LIVE_STATE_CHANGED")
            addAction("ai.ogin.voice.action.ONLINE_MEETING_AUDIO_CHANGED")
        }
        // On API 33+ the flag keeps the receiver from getting these actions from other apps; older
        // versions have no such overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stateReceiver, filter)
        }
        receiverRegistered = true
    }

    private fun liveUiState(snapshot: CaptureSnapshot?): MobileLiveUiState {
        // A null snapshot or a null session id both give NOT_CONFIGURED without touching the
        // store.
        val sessionId = snapshot?.sessionId ?: return MobileLiveUiState.NOT_CONFIGURED
        // Calls for the same session reuse the cache, so store changes within one session are not
        // reread here.
        if (liveUiSnapshot?.sessionId != sessionId) {
            // A failed load leaves the cache null, so the result is NOT_CONFIGURED, and because
            // null never matches, the next call for that session tries the load again.
            liveUiSnapshot = runCatching { liveUiStore.load(sessionId) }.getOrNull()
        }
        val source = liveUiSnapshot ?: return MobileLiveUiState.NOT_CONFIGURED
        // Each LiveUiStatus maps to the MobileLiveStatus of the same name; the other fields are
        // copied across unchanged.
        return MobileLiveUiState(
            sessionId = source.sessionId,
            status = when (source.status) {
                LiveUiStatus.NOT_CONFIGURED -> MobileLiveStatus.NOT_CONFIGURED
                LiveUiStatus.CONNECTING -> MobileLiveStatus.CONNECTING
                LiveUiStatus.LIVE -> MobileLiveStatus.LIVE
                LiveUiStatus.RETRYING -> MobileLiveStatus.RETRYING
                LiveUiStatus.DEGRADED -> MobileLiveStatus.DEGRADED
                LiveUiStatus.STOPPED -> MobileLiveStatus.STOPPED
            },
            caption = source.caption,
            languageTag = source.languageTag,
            queuedItems = source.queuedItems
        )
    }

    private fun renderLiveModelPreparation(
        displayedStage: MeetingUiStage,
        liveState: MobileLiveUiState,
        baseMessage: String
    ) {
        val preparationMessage = when (val preparation = liveModelPreparation) {
            OnDeviceLiveModelPreparation.Idle -> ""
            OnDeviceLiveModelPreparation.Starting ->
                "日本語の端末内字幕を準備しています。"
            is OnDeviceLiveModelPreparation.Progress ->
                "日本語の端末内字幕を準備しています（${preparation.completedPercent}%）。"
            OnDeviceLiveModelPreparation.SystemConfirmation ->
                "端末の確認画面で、日本語オフライン音声モデルの準備を続けてください。"
            OnDeviceLiveModelPreparation.Ready ->
                "日本語の端末内字幕を利用できます。次の音声から字幕を再開します。"
            OnDeviceLiveModelPreparation.Scheduled ->
                "端末へ準備を依頼しました。通信環境を確認し、しばらくしてから準備状況を確認してください。"
            OnDeviceLiveModelPreparation.Unavailable ->
                "この端末では日本語の端末内字幕モデルを準備できません。録音は継続します。"
            OnDeviceLiveModelPreparation.Failed ->
                "端末内字幕の準備に失敗しました。通信環境を確認して再試行できます。録音は継続します。"
        }
        // Blank parts are dropped, so Idle shows only baseMessage, and a blank baseMessage shows
        // only the preparation line.
        liveAvailability.text = listOf(baseMessage, preparationMessage)
            .filter { it.isNotBlank() }
            .joinToString("\n")
        // Starting, Progress and SystemConfirmation count as preparation in progress.
        val active =
            liveModelPreparation == OnDeviceLiveModelPreparation.Starting ||
                liveModelPreparation is OnDeviceLiveModelPreparation.Progress ||
                liveModelPreparation == OnDeviceLiveModelPreparation.SystemConfirmation
        val relevant = liveState.status in setOf(
            MobileLiveStatus.NOT_CONFIGURED,
            MobileLiveStatus.RETRYING,
            MobileLiveStatus.DEGRADED
        )
        // Example: DURING stage, DEGRADED status, canPrepare false, Progress 40% gives a visible
        // button, since active is true.
        val visible = displayedStage == MeetingUiStage.DURING &&
            relevant &&
            (liveModelManager.canPrepare || active)
        liveAsrSetupButton.visibility = if (visible) View.VISIBLE else View.GONE
        // The button is disabled while preparation is active, so it can't be started twice; in the
        // example above it shows 40% but can't be pressed.
        liveAsrSetupButton.isEnabled = visible && !active
        // Ready, Unavailable, Failed and Idle all fall back to the default setup label.
        liveAsrSetupButton.text = when (val preparation = liveModelPreparation) {
            OnDeviceLiveModelPreparation.Starting -> "端末内字幕を準備しています"
            is OnDeviceLiveModelPreparation.Progress ->
                "端末内字幕を準備中 ${preparation.completedPercent}%"
            OnDeviceLiveModelPreparation.SystemConfirmation ->
                "端末の確認画面を操作してください"
            OnDeviceLiveModelPreparation.Scheduled -> "準備状況を確認"
            else -> "端末内字幕を準備"
        }
    }

    /*
     * Renders the live assistant panel for the current capture session: translation status, setup,
     * pause and copy buttons, the translation preview, the insight headline and preview, and then the
     * voice interpretation block. renderLiveAssistant loads the stored LiveAssistantSnapshot for the
     * session and checks it against the version of the in-memory LiveUiSnapshot. It folds in the
     * current preferences through LiveAssistantReducer and turns the result into a presentation with
     * LiveAssistantPresenter. Each call overwrites liveAssistantSnapshot and
     * voiceInterpretationSnapshot. All the lateinit views and stores must be assigned before the first
     * call, or it throws UninitializedPropertyAccessException.
     */
    private fun renderLiveAssistant(captureState: CaptureSnapshot?) {
        val sessionId = captureState?.sessionId
        // With no active session every control goes back to its idle text, pause and copy are
        // disabled, and the interpretation snapshot is cleared before rendering it empty.
        if (sessionId == null) {
            translationStatusLabel.text = "端末内翻訳は録音中に言語モデルの準備状況を確認します。"
            translationSetupButton.visibility = View.GONE
            translationPauseButton.isEnabled = false
            translationPauseButton.text = "一時停止"
            translationCopyButton.isEnabled = false
            liveTranslationPreview.text = "準備済みの言語ペアだけ、安定した字幕を端末内で翻訳します。"
            liveInsightsStatusLabel.text = "ライブ要点（端末内）は録音開始後に利用できます。"
            liveInsightsPreview.text = "安定した字幕から決定・行動・未解決事項を、時刻と引用付きで抽出します。"
            voiceInterpretationSnapshot = null
            renderVoiceInterpretation(null)
            return
        }
        // runCatching turns any exception from load into null, and the when below then rebuilds an
        // initial state rather than failing the render.
        liveAssistantSnapshot =
            runCatching {
                liveAssistantStateStore.load(sessionId)
            }.getOrNull()
        // A live snapshot from another session is ignored, so selectedVersion falls back to 0.
        val ui = liveUiSnapshot.takeIf { it?.sessionId == sessionId }
        val selectedVersion = ui?.version ?: 0L
        val loadedState = liveAssistantSnapshot
        // A stored state newer than the live view belongs to a different recording pass, so start over.
        val reconciledState =
            when {
                loadedState == null ->
                    LiveAssistantReducer.initial(
                        sessionId,
                        selectedVersion,
                        liveAssistantPreferences,
                        insightProviderKind = LiveInsightProviderKind.LOCAL_EXTRACTIVE,
                    )
                // Example: with stored sourceLiveVersion 12 and selectedVersion 9, the state
                // starts over at version 9. When selectedVersion is 0, this check is skipped and
                // the stored state is kept.
                selectedVersion > 0L && loadedState.sourceLiveVersion > selectedVersion ->
                    LiveAssistantReducer.initial(
                        sessionId,
                        selectedVersion,
                        liveAssistantPreferences,
                        insightProviderKind = LiveInsightProviderKind.LOCAL_EXTRACTIVE,
                    )
                else -> LiveAssistantReducer.updatePreferences(loadedState, liveAssistantPreferences)
            }
        val presentation = LiveAssistantPresenter.present(reconciledState)
        // The label lookup ignores case; an unknown tag is shown as the raw tag.
        val selectedLanguage =
            TRANSLATION_LANGUAGES.firstOrNull {
                it.languageTag.equals(liveAssistantPreferences.targetLanguageTag, ignoreCase = true)
            }?.label ?: liveAssistantPreferences.targetLanguageTag
        // True when the live view is ahead of the assistant state. For example, selected 15 and
        // source 12 gives true. A source of 0 never counts, so a fresh initial state is not
        // flagged.
        val isCatchingUp = selectedVersion > reconciledState.sourceLiveVersion && reconciledState.sourceLiveVersion > 0L
        translationStatusLabel.text =
            buildString {
                append(presentation.captionHeadline)
                append("・翻訳先: ")
                append(selectedLanguage)
                if (isCatchingUp) append("・新しい発言を反映中")
            }
        // The setup button is offered only while the translation model is still required.
        translationSetupButton.visibility =
            if (reconciledState.translationStatus == LiveTranslationStatus.MODEL_REQUIRED) {
                View.VISIBLE
            } else {
                View.GONE
            }
        translationPauseButton.isEnabled = presentation.translationOutputVisible
        // The button text and its description follow the reconciled paused flag, while isEnabled
        // comes from the presenter.
        translationPauseButton.text =
            if (reconciledState.preferences.translationPaused) "再開" else "一時停止"
        translationPauseButton.contentDescription =
            if (reconciledState.preferences.translationPaused) {
                "ライブ翻訳を再開"
            } else {
                "ライブ翻訳を一時停止"
            }
        translationCopyButton.isEnabled = presentation.translations.isNotEmpty()
        liveTranslationPreview.text =
            if (presentation.translations.isEmpty()) {
                presentation.captionMessage
            } else {
                // Shows only the newest six translations, separated by blank lines. Each one has
                // its time label in brackets, the source text on its own line when present, and
                // then the translation.
                presentation.translations.takeLast(6).joinToString("\n\n") { item ->
                    buildString {
                        append("［")
                        append(item.sourceTimeLabel)
                        append("］")
                        item.sourceText?.let {
                            append(it)
                            append('\n')
                        }
                        append(item.translatedText)
                    }
                }
            }
        liveInsightsStatusLabel.text =
            if (isCatchingUp) {
                presentation.insightHeadline + "・新しい発言を反映中"
            } else {
                presentation.insightHeadline
            }
        liveInsightsPreview.text =
            if (presentation.insights.isEmpty()) {
                presentation.insightMessage
            } else {
                evidenceLinkedInsights(presentation)
            }
        // Lets link spans from evidenceLinkedInsights respond to taps. It is set even when the
        // preview holds only a plain message.
        liveInsightsPreview.movementMethod = LinkMovementMethod.getInstance()
        // Screen readers hear the status and the preview as one description.
        liveInsightsPreview.contentDescription =
            "${liveInsightsStatusLabel.text}。${liveInsightsPreview.text}"
        // Loaded the same way as the assistant state, so a failed load renders as an empty
        // interpretation.
        voiceInterpretationSnapshot =
            runCatching {
                voiceInterpretationStateStore.load(sessionId)
            }.getOrNull()
        renderVoiceInterpretation(voiceInterpretationSnapshot)
    }

    /*
     * Shows the voice interpretation settings screen and keeps its widgets in step with a
     * VoiceInterpretationPreferences value and the latest VoiceInterpretationSnapshot. Rendering reads
     * the stored preferences for switch, seek bar and spinner state, and reads the snapshot for the
     * available voices, the echo warning and the status text. Widget writes happen inside a guard
     * flag, so change handlers can tell a redraw from a user edit.
     */
    // Redraws the voice interpretation controls from the stored preferences and the latest snapshot.
    private fun renderVoiceInterpretation(snapshot: VoiceInterpretationSnapshot?) {
        val preferences = voiceInterpretationPreferences
        // A null snapshot or capability gives an empty list, so the spinner shows only the
        // automatic entry.
        voiceOptions = snapshot?.capability?.voices.orEmpty()

        val choices = buildList {
            add("自動（端末内の音声）")
            voiceOptions.forEach { add(it.label) }
        }
        // For example, a stored name that matches voiceOptions[2] gives position 3. A name not in
        // the list (index -1), or no stored name, falls back to 0, the automatic entry.
        val selectedIndex = preferences.selectedVoiceName
            ?.let { selectedName -> voiceOptions.indexOfFirst { it.name == selectedName } }
            ?.let { index -> if (index >= 0) index + 1 else 0 }
            ?: 0

        ignoreVoiceInterpretationCallbacks = true
        voiceInterpretationEnabledSwitch.isChecked = preferences.enabled
        voiceInterpretationSpeakerSwitch.isChecked = preferences.speakerPlaybackAllowed
        // The rate seek bar is offset by 50, so a rate of 100% sets progress 50 and progress 0
        // stands for 50%.
        voiceInterpretationRateSeekBar.progress = preferences.speechRatePercent - 50
        voiceInterpretationVolumeSeekBar.progress = preferences.volumePercent
        // Compares the current adapter items as strings with the new choices. A missing adapter,
        // or one that is not an ArrayAdapter, counts as changed, so the adapter is replaced only
        // when the entries differ.
        val choicesChanged = (voiceInterpretationVoiceSpinner.adapter as? ArrayAdapter<*>)?.let { adapter ->
            List(adapter.count) { index -> adapter.getItem(index)?.toString().orEmpty() } != choices
        } ?: true
        if (choicesChanged) {
            voiceInterpretationVoiceSpinner.adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                choices
            )
        }
        // Passing false turns off the animation. The call stays inside the guard so the selection
        // is not taken as a user pick.
        voiceInterpretationVoiceSpinner.setSelection(selectedIndex, false)
        ignoreVoiceInterpretationCallbacks = false

        voiceInterpretationRateLabel.text = "読み上げ速度 ${preferences.speechRatePercent}%"
        voiceInterpretationVolumeLabel.text = "読み上げ音量 ${preferences.volumePercent}%"
        // The pause button only works while interpretation is enabled.
        voiceInterpretationPauseButton.isEnabled = preferences.enabled
        voiceInterpretationPauseButton.text = if (preferences.paused) {
            "音声通訳を再開"
        } else {
            "音声通訳を一時停止"
        }
        // Copies the label so accessibility services read out the action currently offered.
        voiceInterpretationPauseButton.contentDescription = voiceInterpretationPauseButton.text
        // Only a present snapshot with echoWarning true shows the warning. A null snapshot hides
        // it.
        voiceInterpretationEchoWarning.visibility = if (snapshot?.echoWarning == true) {
            View.VISIBLE
        } else {
            View.GONE
        }

        voiceInterpretationStatusLabel.text = voiceInterpretationStatus(snapshot)
        voiceInterpretationStatusLabel.contentDescription = voiceInterpretationStatusLabel.text
    }

    /*
     * Turns capture and playback-audio state into the screen's online-meeting audio controls and its
     * voice interpretation status line, with all user-facing text in Japanese.
     * renderOnlineMeetingAudio resolves the playback snapshot for the current capture session, caches
     * it in onlineMeetingAudioSnapshot, then sets which buttons are enabled, the consent button label
     * and a combined status label. voiceInterpretationStatus builds one status sentence from an
     * interpretation snapshot and the saved preferences. The lateinit views, store and preferences
     * must be assigned before either method runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    /**
     * The cached default is read from the field at call time. A caller can pass a freshly received
     * snapshot so the store is not read.
     */
    private fun renderOnlineMeetingAudio(
        capture: CaptureSnapshot?,
        cached: OnlineMeetingAudioSnapshot? = onlineMeetingAudioSnapshot
    ) {
        val sessionId = capture?.sessionId
        // Reuse the cached state when it belongs to the same session; otherwise load it, treating failures as no state.
        val snapshot = if (sessionId == null) {
            null
        } else {
            // Example: the cached snapshot is for session "A" and the capture is session "B", so
            // "B" is loaded from the store. If load throws, the snapshot is null and the panel
            // shows its not-yet-started text.
            cached?.takeIf { it.sessionId == sessionId } ?: runCatching { onlineMeetingAudioStateStore.load(sessionId) }.getOrNull()
        }
        // The field is overwritten even with null, so a snapshot from an earlier session is never
        // matched later.
        onlineMeetingAudioSnapshot = snapshot
        // A null capture counts as IDLE. That disables consent and import, and stop stays off
        // because there is no snapshot.
        val capturePhase = capture?.phase ?: CapturePhase.IDLE
        val playbackProjecting = snapshot?.projectionActive == true

        // Consent needs API 29 (Q) or later, an active recording and no projection already
        // running, so a second consent prompt cannot stack on a live one.
        onlineMeetingAudioConsentButton.isEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            capturePhase == CapturePhase.RECORDING && !playbackProjecting
        onlineMeetingAudioStopButton.isEnabled = playbackProjecting
        // Import is allowed while recording or paused, but not while an import is in progress,
        // which blocks concurrent imports.
        onlineMeetingAudioImportButton.isEnabled =
            setOf(CapturePhase.RECORDING, CapturePhase.PAUSED).contains(capturePhase) &&
            snapshot?.importStatus != PlaybackImportStatus.IMPORTING

        val playbackState = snapshot?.liveStatus
        // Denied, blocked, lost, stopped and failed states relabel the button to reopen Android's
        // consent screen. Null and the other states keep the first-time consent label.
        onlineMeetingAudioConsentButton.text = when (playbackState) {
            PlaybackLiveStatus.CONSENT_DENIED,
            PlaybackLiveStatus.POLICY_BLOCKED,
            PlaybackLiveStatus.ROUTE_LOST,
            PlaybackLiveStatus.STOPPED,
            PlaybackLiveStatus.FAILED -> "Androidの同意画面をもう一度開く"
            else -> "端末再生音声の取得に同意する"
        }

        // The when covers null and every status, so it needs no else. Inside the CAPTURING branch
        // snapshot is smart-cast non-null, because a non-null liveStatus implies a snapshot.
        val liveText = when (snapshot?.liveStatus) {
            null ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    "Androidの明示同意後、取得を許可した再生元の音声だけを別レーンへ保存できます。"
                } else {
                    "端末再生音声の取得には Android 10 以降が必要です。"
                }
            PlaybackLiveStatus.CONSENT_REQUIRED -> "端末再生音声は未取得です。開始には毎回Androidの明示同意が必要です。"
            PlaybackLiveStatus.STARTING -> "端末再生音声の取得経路を確認しています。通常のマイク録音は継続しています。"
            PlaybackLiveStatus.CAPTURING ->
                "取得可能な端末再生音声を別レーンへ保存中です（${snapshot.liveChunkCount}チャンク・${snapshot.livePcmByteCount}バイト）。"
            PlaybackLiveStatus.NO_ELIGIBLE_AUDIO ->
                "取得可能な再生音声を検出していません。再生元アプリの方針や音声用途により取得できない場合があります。"
            PlaybackLiveStatus.UNSUPPORTED ->
                "この端末では端末再生音声の取得を利用できません。通常のマイク録音は継続します。"
            PlaybackLiveStatus.CONSENT_DENIED ->
                "Androidの同意がないため端末再生音声は取得していません。"
            PlaybackLiveStatus.POLICY_BLOCKED ->
                "再生元アプリの取得方針または端末の制約により、端末再生音声を取得できませんでした。"
            PlaybackLiveStatus.ROUTE_LOST ->
                "Androidの共有経路が終了しました。再開する場合は、もう一度明示同意してください。"
            PlaybackLiveStatus.STOPPED ->
                "端末再生音声の取得を停止しました。保存済みの別レーンは保持しています。"
            PlaybackLiveStatus.FAILED ->
                "端末再生音声の取得に失敗しました。通常のマイク録音と保存済み原音には影響しません。"
        }

        val importText = when (snapshot?.importStatus) {
            // Idle or missing import state yields an empty string, which the join below drops.
            PlaybackImportStatus.IDLE, null -> ""
            PlaybackImportStatus.IMPORTING ->
                "選択したメディアから音声トラックだけを取り込んでいます。"
            PlaybackImportStatus.IMPORTED ->
                "選択メディアの音声だけを取り込みました（${snapshot.importedArtifact?.byteCount ?: 0L}バイト）。"
            PlaybackImportStatus.UNSUPPORTED ->
                "選択したメディアに対応可能な音声トラックがありませんでした。"
            PlaybackImportStatus.FAILED ->
                "選択メディアから音声だけを取り込めませんでした。"
        }
        // Blank parts are filtered out, so a live-only status gives one line with no trailing
        // newline.
        onlineMeetingAudioStatusLabel.text = listOf(liveText, importText).filter { it.isNotBlank() }.joinToString("\n")
        // Copies the visible text so accessibility services announce the same status.
        onlineMeetingAudioStatusLabel.contentDescription = onlineMeetingAudioStatusLabel.text
    }

    /**
     * Reads preferences only when snapshot is null or has no selected voice; otherwise it uses
     * only the snapshot.
     */
    private fun voiceInterpretationStatus(snapshot: VoiceInterpretationSnapshot?): String {
        if (snapshot == null) {
            return if (voiceInterpretationPreferences.enabled) {
                "録音開始後に端末内読み上げ音声と言語の利用可否を確認します。ヘッドホンを接続してください。"
            } else {
                "音声通訳はオフです。録音開始後も録音・字幕・翻訳とは独立して動作します。"
            }
        }
        // Voice name precedence: the engine-reported voice, then the saved preference, then the
        // "自動" fallback.
        val selectedVoice = snapshot.capability.selectedVoiceName
            ?: voiceInterpretationPreferences.selectedVoiceName
            ?: "自動"
        val routeText = when (snapshot.outputRoute) {
            VoiceOutputRoute.HEADPHONES -> "出力: ヘッドホン"
            VoiceOutputRoute.SPEAKER -> "出力: スピーカー（エコー注意）"
            VoiceOutputRoute.BLOCKED_NO_HEADPHONES -> "出力: ヘッドホン待ち"
        }
        val stateText = when (snapshot.status) {
            VoiceInterpretationStatus.DISABLED -> "音声通訳はオフです"
            VoiceInterpretationStatus.PAUSED -> "音声通訳だけ一時停止中です"
            VoiceInterpretationStatus.STOPPED -> "この会議の音声通訳は終了しました"
            VoiceInterpretationStatus.INITIALIZING -> "端末内読み上げ音声を確認中です"
            VoiceInterpretationStatus.WAITING_FOR_TRANSLATION -> "確定した翻訳を待っています"
            VoiceInterpretationStatus.WAITING_FOR_HEADPHONES ->
                "ヘッドホンが未接続のため読み上げを開始していません"
            VoiceInterpretationStatus.READY -> "端末内音声通訳を利用できます"
            VoiceInterpretationStatus.SPEAKING -> "端末内音声で読み上げ中です"
            // DEGRADED is narrowed by the TTS capability status. Any capability status not listed
            // gets a generic failure message.
            VoiceInterpretationStatus.DEGRADED -> when (snapshot.capability.status) {
                TextToSpeechCapabilityStatus.ENGINE_UNAVAILABLE -> "端末の読み上げエンジンを利用できません"
                TextToSpeechCapabilityStatus.LANGUAGE_UNSUPPORTED -> "この翻訳先言語は端末内読み上げに対応していません"
                TextToSpeechCapabilityStatus.VOICE_UNAVAILABLE -> "この言語のインストール済み端末内音声を利用できません"
                TextToSpeechCapabilityStatus.CLOSED -> "音声通訳は終了しました"
                else -> "音声通訳を継続できませんでした"
            }
        }
        val language = snapshot.targetLanguageTag
        // Example: status READY, tag "en", no voice, headphones, 2 queued gives the ready text,
        // then 言語: en, 音声: 自動, the headphone route and 待機 2件, followed by the note that recording
        // continues.
        return "$stateText。言語: $language・音声: $selectedVoice・$routeText・待機 ${snapshot.queuedCount}件。問題があっても録音・字幕・翻訳は継続します。"
    }

    /*
     * Builds the display text for the assistant's recent insights, turns raw recording error codes
     * into Japanese user messages, and formats elapsed time for display. Each evidence quote in the
     * insight text is a clickable span, and a tap on it opens a dialog showing the quote and its time
     * label.
     */
  // 由来リンク: each evidence quote opens the original utterance in a dialog
  private fun evidenceLinkedInsights(assistant: LiveAssistantPresentation): CharSequence {
    val builder = SpannableStringBuilder()
    // Only the last six insights are rendered, each with at most two evidence quotes, and a blank
    // line separates consecutive insights.
    assistant.insights.takeLast(6).forEachIndexed { index, insight ->
      if (index > 0) {
        builder.append("\n\n")
      }
      builder.append("［${insight.typeLabel}］${insight.text}")
      insight.ownerLabel?.let { builder.append("\n$it") }
      insight.dueDateLabel?.let { builder.append("・$it") }
      insight.evidence.take(2).forEach { evidence ->
        val start = builder.length
        builder.append("\n根拠 ［${evidence.timeLabel}］${evidence.quote}")
        builder.setSpan(
          object : ClickableSpan() {
            override fun onClick(widget: View) {
              AlertDialog.Builder(this@MainActivity)
                .setTitle("元の発言 ${evidence.timeLabel}")
                .setMessage(evidence.quote)
                .setPositiveButton("閉じる", null)
                .show()
            }
            override fun updateDrawState(ds: TextPaint) {
              super.updateDrawState(ds)
              // Keeps the default link styling from super and then overrides only the color.
              ds.color = getColor(R.color.primary)
            }
          },
          start,
          builder.length,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
      }
    }
    return builder
  }

  private fun startForegroundServiceCompat(intent: Intent) {
    startForegroundService(intent)
  }

  private fun announce(message: String) {
    // stateLabel is lateinit, so this throws if called before it is assigned.
    stateLabel.announceForAccessibility(message)
  }

  /**
   * For input_open_failed, recovery_verification_failed and unknown codes, a non-null detail
   * replaces the fixed text.
   */
  private fun humanError(code: String?, detail: String?): String =
    when (code) {
      "input_open_failed" -> detail ?: "選択したマイクを開けませんでした。"
      "audio_device_disconnected" -> "マイク接続が切れました。原音チャンクは保持しています。同じマイクを接続して復旧してください。"
      "process_interrupted" -> "前回の録音が完了していません。保存済みデータを検証してから再開します。"
      "finalize_failed" -> "保存の確定に失敗しました。原音チャンクは削除していません。「録音を安全に復旧」を押してください。"
      "recovery_verification_failed" -> detail ?: "保存済みデータを自動検証できませんでした。削除は行っていません。"
      else -> detail ?: "録音を続けられませんでした。"
    }

  private fun formatDuration(milliseconds: Long): String {
    // Negative input clamps to zero. For example, 3725000 ms gives 3725 s, which formats as
    // 01:02:05.
    val total = milliseconds.coerceAtLeast(0) / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return "%02d:%02d:%02d".format(Locale.ROOT, h, m, s)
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
         * Request codes given to startActivityForResult, so the consent screen result and the file
         * picker result can be told apart.
         */
        private const val CREATE_ONLINE_MEETING_AUDIO_REQUEST = 7302
        private const val IMPORT_ONLINE_MEETING_AUDIO_REQUEST = 7303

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

/** Base gutter plus how far the gesture or mandatory gesture inset reaches past the system bar inset. */
private fun mandatoryGestureAwareEdgeInset(
    base: Int,
    shellSystemInset: Int,
    gestureInset: Int,
    mandatoryGestureInset: Int,
): Int {
    // Only the part of the gesture area that extends past the system bar counts. A gesture inset
    // smaller than the bar gives 0 rather than a negative value.
    val gestureOverlap = (gestureInset - shellSystemInset).coerceAtLeast(0)
    val mandatoryOverlap = (mandatoryGestureInset - shellSystemInset).coerceAtLeast(0)
    // For example, a bar of 0, a gesture inset of 48 and a mandatory gesture inset of 0 give 28 +
    // max(48, 0) = 76. With a bar of 60 and a gesture inset of 48, the result stays at 28.
    return base + maxOf(gestureOverlap, mandatoryOverlap)
}

/**
 * Pads the view's bottom by how far the gesture areas reach past the system bars and the keyboard,
 * on top of the padding it had at the first inset pass (kept in its tag), so passes never stack.
 */
private fun View.withSystemGesturePadding(systemBars: Insets, keyboard: Insets, gestures: Insets, mandatory: Insets) {
    val base = tag as? IntArray ?: intArrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom).also { tag = it }
    val reach = maxOf(gestures.bottom, mandatory.bottom) - maxOf(systemBars.bottom, keyboard.bottom)
    setPadding(base[0], base[1], base[2], base[3] + reach.coerceAtLeast(0))
}
