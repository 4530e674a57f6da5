/*
 * The main screen links the capture, transcript, final-result, live-assistant, interpretation and
 * online-meeting-audio stores to one UI and keeps that UI in step with RecordingForegroundService.
 * The status is refreshed from three sources: a one-second timer that runs while recording or
 * stopping, a broadcast receiver that can carry an error extra, and audio-device callbacks that
 * re-scan the inputs. Heavy helpers are built lazily, and onDestroy releases only the ones that
 * were actually created. Results for the permission, the screen-audio consent and the audio import
 * are checked against a pending session id and the current capture phase, and a result that no
 * longer matches is dropped.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.AudioInputCatalog
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSettingsStore
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.capture.ChannelCheckState
import ai.ogin.voice.capture.RecordingForegroundService
import ai.ogin.voice.capture.SuccessfulInputStore
import ai.ogin.voice.finalresults.FinalResultIngestionController
import ai.ogin.voice.finalresults.FinalResultStore
import ai.ogin.voice.interpretation.VoiceInterpretationPreferences
import ai.ogin.voice.interpretation.VoiceInterpretationPreferencesStore
import ai.ogin.voice.interpretation.VoiceInterpretationStateStore
import ai.ogin.voice.live.AndroidOnDeviceLiveModelManager
import ai.ogin.voice.live.LiveUiStateStore
import ai.ogin.voice.liveinsights.LiveAssistantPreferences
import ai.ogin.voice.liveinsights.LiveAssistantPreferencesStore
import ai.ogin.voice.liveinsights.LiveAssistantStateStore
import ai.ogin.voice.liveinsights.SystemTranslationProvider
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioStateStore
import ai.ogin.voice.transcription.MobileTranscriptStore
import ai.ogin.voice.transcription.OnDeviceTranscriber
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import java.util.concurrent.Executors

/**
 * The activity is also the ChannelCheckRunner listener, and onCreate passes it as both constructor
 * arguments of the runner.
 */
class MainActivity : Activity(), ChannelCheckRunner.Listener {
    /**
     * All lateinit fields are assigned in onCreate, so no callback may read them before onCreate
     * has run.
     */
    private lateinit var store: AtomicCaptureStore
    private lateinit var mobileTranscriptStore: MobileTranscriptStore
    private lateinit var finalResultStore: FinalResultStore
    private lateinit var finalResultIngestionController: FinalResultIngestionController
    private lateinit var liveUiStore: LiveUiStateStore
    private lateinit var liveAssistantPreferencesStore: LiveAssistantPreferencesStore
    private lateinit var liveAssistantStateStore: LiveAssistantStateStore
    private lateinit var voiceInterpretationPreferencesStore: VoiceInterpretationPreferencesStore
	    private lateinit var voiceInterpretationStateStore: VoiceInterpretationStateStore
	    private lateinit var onlineMeetingAudioStateStore: OnlineMeetingAudioStateStore
    private lateinit var inputCatalog: AudioInputCatalog
    private lateinit var successfulInputStore: SuccessfulInputStore
    private lateinit var captureSettingsStore: CaptureSettingsStore
    private lateinit var channelCheck: ChannelCheckRunner
    /**
     * The Lazy delegate is kept separately so that onDestroy can ask isInitialized() and release
     * the transcriber only if something used it, instead of building it just to destroy it.
     */
    private val onDeviceTranscriberDelegate = lazy { OnDeviceTranscriber(this) }
    private val onDeviceTranscriber by onDeviceTranscriberDelegate
    private val liveModelManagerDelegate = lazy { AndroidOnDeviceLiveModelManager() }
    private val liveModelManager by liveModelManagerDelegate
    private val systemTranslationProviderDelegate = lazy { SystemTranslationProvider() }
    private val systemTranslationProvider by systemTranslationProviderDelegate
    /**
     * Each single-thread executor runs its own kind of work one task at a time away from the main
     * thread, and onDestroy shuts all three down with shutdownNow.
     */
    private val inputProbeExecutor = Executors.newSingleThreadExecutor()
    private val inputRefreshExecutor = Executors.newSingleThreadExecutor()
    private val postMeetingExecutor = Executors.newSingleThreadExecutor()
    /**
     * The handler is bound to the main looper, so the timer, the idle check and the audio-device
     * callbacks all run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var settingsExpanded = false
    private var receiverRegistered = false
    /**
     * onDestroy increments this counter just before it stops the refresh executor.
     */
    private var inputRefreshGeneration = 0L
    private var liveAssistantPreferences = LiveAssistantPreferences()
	    private var voiceInterpretationPreferences = VoiceInterpretationPreferences()
	    private lateinit var onlineMeetingAudioStatusLabel: TextView
	    /**
	     * The 7302 and 7303 branches of onActivityResult read these ids and set them to null at
	     * once, so a second result cannot match the same id.
	     */
	    private var pendingMediaProjectionSessionId: String? = null
	    private var pendingAudioImportSessionId: String? = null
    private var channelDialog: AlertDialog? = null

    /**
     * The runnable posts itself again every 1000 ms only while the phase is RECORDING or STOPPING.
     * When a stop completes, the next tick sees another phase and does not re-post, which ends the
     * chain until onResume starts it again.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (safeLoadCurrent()?.phase in listOf(CapturePhase.RECORDING, CapturePhase.STOPPING)) {
                updateStatus()
                mainHandler.postDelayed(this, 1_000L)
            }
        }
    }

    /**
     * The level display is cleared when the last level is at least 1700 ms old or the check is no
     * longer running. For example, with the last level seen at 10000, a run at 11500 keeps the
     * display, and a run at 11700 clears it.
     */
    private val inputLevelIdleRunnable = Runnable {
        if (
            System.currentTimeMillis() - channelCheck.session.inputLevelLastSeenAt >= 1_700L ||
            channelCheck.session.state != ChannelCheckState.Running
        ) {
            clearInputLevel()
        }
    }

    /**
     * Every broadcast refreshes the status and passes the service's error extra, which
     * getStringExtra returns as null when the extra is absent.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateStatus(intent.getStringExtra(RecordingForegroundService.EXTRA_ERROR))
        }
    }

    /**
     * Adding or removing any audio device re-runs refreshInputs with its defaults, while onResume
     * asks for auto-selection.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) { refreshInputs() }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) { refreshInputs() }
    }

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
        // Auto-selection is requested here, because the available inputs or the permission may
        // have changed while the activity was in the background.
        refreshInputs(autoSelectIfNeeded = true)
        // The callback is removed before it is posted so that only one timer chain runs. Without
        // this, each resume would add another one-second tick.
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

}
