/*
 * Lets the user pick a microphone input and, before the recording foreground service starts,
 * checks that input on a background thread by routing it and opening it briefly. applyInputRefresh
 * fills the spinner and picks which input is selected from stored fingerprints. It then attaches a
 * listener that saves each new choice and renders the screen again. startRecording runs a series
 * of checks, then sets inputProbeInProgress and hands the probe to a single-thread executor. The
 * result comes back through runOnUiThread, which clears the flag and either starts the service or
 * stores and announces a failure message.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.AudioCaptureEngine
import ai.ogin.voice.capture.AudioInputCatalog
import ai.ogin.voice.capture.AudioInputDescriptor
import ai.ogin.voice.capture.AudioRouteController
import ai.ogin.voice.capture.AudioRouteException
import ai.ogin.voice.capture.CaptureFailureReason
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSettingsStore
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.capture.InputSelectionPolicy
import ai.ogin.voice.capture.RecordingForegroundService
import ai.ogin.voice.capture.SafeCaptureException
import android.app.Activity
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : Activity(), ChannelCheckRunner.Listener {
    private lateinit var captureSettingsStore: CaptureSettingsStore
    /**
     * Having only one worker thread, together with the inputProbeInProgress check, means at most
     * one probe runs at a time.
     */
    private val inputProbeExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var inputSpinner: Spinner
    private lateinit var deviceDetail: TextView
    private lateinit var noiseReductionSwitch: Switch

    private lateinit var inputCatalog: AudioInputCatalog
    private var inputs: List<AudioInputDescriptor> = emptyList()
    /**
     * Stays true from the moment a probe is queued until its result is handled on the UI thread,
     * and startRecording refuses to start while it is set.
     */
    private var inputProbeInProgress = false
    private var lastProbeSummary: String? = null
    private var probeFailureNotice: String? = null
    private var showHomeRequested = false
    private var captureStateUnreadable = false
    /**
     * Set only while the probe failure handler turns the noise reduction switch off from code, so
     * settings callbacks can tell that change apart from one the user made.
     */
    private var ignoreSettingsCallbacks = false
     /**
      * Holds the fingerprint of the input whose probe reported noise suppression as unavailable,
      * and is cleared as soon as a different input is selected.
      */
     private var noiseSuppressionUnavailableFingerprint: String? = null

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
}
