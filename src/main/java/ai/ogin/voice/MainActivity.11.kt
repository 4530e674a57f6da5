/*
 * Turns one capture snapshot, plus flags kept on the activity, into the state of every control on
 * the recording screen. render reads the phase, or IDLE when there is no snapshot. It then sets
 * visibility, enabled state, labels and text for the record, mute, pause, recovery and share
 * controls, the capture-settings widgets and the stage texts. Settings widgets show the snapshot's
 * preferences while a capture owns them, and the user's selection otherwise. Stage, title, detail
 * and live texts come from MeetingUiPresenter and ProductNavigationPolicy, and the activity
 * overrides them only for the BEFORE stage and for capture continuing behind home.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.AudioInputDescriptor
import ai.ogin.voice.capture.CaptureChannelMode
import ai.ogin.voice.capture.CaptureFailureReason
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.capture.capturePreferences
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioSnapshot
import ai.ogin.voice.ui.ProductSegmentedLevelView
import ai.ogin.voice.ui.ProductWaveformView
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.util.Calendar

/**
 * Also acts as the ChannelCheckRunner listener; render reads inputProbeInProgress and
 * lastProbeSummary to lock inputs and show probe text.
 */
class MainActivity : Activity(), ChannelCheckRunner.Listener {
    private lateinit var inputSpinner: Spinner
    private lateinit var refreshDevicesButton: Button
    private lateinit var channelModeSpinner: Spinner
    private lateinit var autoChannelButton: Button
    private lateinit var monoChannelButton: Button
    private lateinit var stereoChannelButton: Button
    private lateinit var formatProbeStatus: TextView
    private lateinit var gainSeekBar: SeekBar
    private lateinit var noiseReductionSwitch: Switch
    private lateinit var settingsLockReason: TextView
    private lateinit var channelCheckButton: Button
    private lateinit var stateLabel: TextView
    private lateinit var statusDetail: TextView
    private lateinit var backgroundRecordingBanner: TextView
    private lateinit var timerLabel: TextView
    private lateinit var errorMessage: TextView
    private lateinit var levelPanel: View
    private lateinit var leftLevel: ProgressBar
    private lateinit var rightLevel: ProgressBar
    private lateinit var liveWaveform: ProductWaveformView
    private lateinit var recordButton: Button
    private lateinit var softwareMuteButton: Button
    private lateinit var pauseResumeButton: Button
    private lateinit var recoverButton: Button
    private lateinit var finalizeRecoveryButton: Button
    private lateinit var recoveryExplanation: TextView
    private lateinit var shareButton: Button
    private lateinit var handoffStatus: TextView
    private lateinit var transcriptPreview: TextView
    private lateinit var homeInputLevelMeter: ProductSegmentedLevelView
    private lateinit var homeInputLevelValue: TextView
    private lateinit var meetingStageLabel: TextView
    private lateinit var notificationButton: Button
    private lateinit var activeActions: View
    private lateinit var liveBackButton: Button
    private lateinit var liveStatusLabel: TextView

    /**
     * Bound to the main looper so posted runnables touch views on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // Returns the home level meter to its idle reading when no new level arrives.
    private val inputLevelIdleRunnable = Runnable {
        homeInputLevelValue.text = homeInputLevelMeter.clear()
    }
    private var inputs: List<AudioInputDescriptor> = emptyList()
    /**
     * Starts null, so the first render always announces the state label.
     */
    private var previousAnnouncedPhase: CapturePhase? = null
    private var mobileTranscriptionInProgress = false
    private var mobileTranscriptText: String? = null
    private var mobileTranscriptStatus: String? = null
    private var showHomeRequested = false
    private var mobileFinalResultReady = false
    /**
     * When true, render stops after the permission UI and draws only the unreadable-state view.
     */
    private var captureStateUnreadable = false
    private var clipGuardLive = false
    /**
     * Held true while render writes the settings widgets itself, so code that checks it can tell
     * those writes from user edits.
     */
    private var ignoreSettingsCallbacks = false
    private var inputProbeInProgress = false
    private var lastProbeSummary: String? = null
    private var liveSoftwareMuted = false
    /**
     * Set from a snapshot reporting NOISE_SUPPRESSION_UNAVAILABLE together with a device
     * fingerprint.
     */
    private var noiseSuppressionUnavailableFingerprint: String? = null
    private var onlineMeetingAudioSnapshot: OnlineMeetingAudioSnapshot? = null
    /**
     * Shown as the error text only when the snapshot carries no error code, and also passed to the
     * presenter as hasProbeFailure.
     */
    private var probeFailureNotice: String? = null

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
            showHomeRequested = showHomeRequested,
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
            hasProbeFailure = probeFailureNotice != null,
            hasLocalTranscript = !mobileTranscriptText.isNullOrBlank(),
            transcriptionInProgress = mobileTranscriptionInProgress,
            softwareMuted = snapshot?.softwareMuteEnabled == true || liveSoftwareMuted,
            recoveryInputMatches = recoveryInputMatches,
            captureMessage = snapshot?.userMessage,
            liveUiState = liveState,
        )
        // The stage shown can differ from the presenter's stage when home is requested during
        // capture.
        val displayedStage = ProductNavigationPolicy.displayedStage(
            phase = phase,
            capturePresentationStage = presentation.stage,
            showHomeRequested = showHomeRequested,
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
            presentation.stageLabel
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
            presentation.title
        }
        // Behind-home text takes precedence over the BEFORE-stage tagline.
        statusDetail.text = if (captureContinuesBehindHome) {
            "録音は端末内で継続しています。ほかの画面を確認しても原音保存は止まりません。"
        } else if (displayedStage == MeetingUiStage.BEFORE) {
            "AIがあなたの音声を、価値ある知識に変換します。"
        } else {
            presentation.detail
        }
        renderLiveModelPreparation(displayedStage, liveState, presentation.liveMessage)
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
        recoveryExplanation.text = presentation.detail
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
            phase == CapturePhase.COMPLETE && getOnDeviceTranscriber().isAvailable ->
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
}
