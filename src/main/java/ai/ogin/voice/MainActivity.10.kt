/*
 * Keeps the capture settings screen and its saved preferences in step: a spinner picks the channel
 * mode and three segmented buttons mirror it, alongside a gain seek bar and a noise-reduction
 * switch. Any setting change clears cached probe text, builds CapturePreferences from the widgets,
 * saves them, then refreshes the format and noise-suppression labels. Noise suppression counts as
 * usable only when the device capability reports it available and the selected input is not the
 * one recorded as blocked.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.CaptureChannelMode
import ai.ogin.voice.capture.CapturePreferences
import ai.ogin.voice.capture.CaptureSettingsStore
import ai.ogin.voice.capture.ChannelCheckRunner
import android.app.Activity
import android.os.Build
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

class MainActivity : Activity(), ChannelCheckRunner.Listener {
    private lateinit var captureSettingsStore: CaptureSettingsStore
    private lateinit var monoChannelButton: Button
    private lateinit var stereoChannelButton: Button
    private lateinit var channelModeSpinner: Spinner
    private lateinit var noiseReductionSwitch: Switch
    private lateinit var gainSeekBar: SeekBar
    private lateinit var autoChannelButton: Button
    private lateinit var gainValueLabel: TextView
    private lateinit var formatProbeStatus: TextView
    private lateinit var noiseReductionReason: TextView
    /**
     * Probe result text; while non-null it replaces the requested-format label.
     */
    private var lastProbeSummary: String? = null
    private var probeFailureNotice: String? = null
    /**
     * Chooses which clip-guard suffix the gain label shows.
     */
    private var clipGuardLive = false
    /**
     * Fingerprint of the input on which noise suppression could not be enabled; null means no
     * input is blocked.
     */
    private var noiseSuppressionUnavailableFingerprint: String? = null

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
        captureSettingsStore.loadCapture(getNoiseCapability().available)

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
        val enabled = noiseReductionSwitch.isChecked && getNoiseCapability().available
        if (Build.VERSION.SDK_INT >= 30) {
            noiseReductionSwitch.stateDescription = if (enabled) "オン" else "オフ"
        }
        noiseReductionReason.text = when {
            // Device-wide unavailability takes precedence over a per-input block, and both take
            // precedence over the switch state.
            !getNoiseCapability().available -> getNoiseCapability().reason
            !noiseSuppressionAvailableForSelectedInput() -> "選択した入力では端末側ノイズ低減を有効にできませんでした。入力を変更すると再確認できます。"
            enabled -> "録音開始時にAudioRecordへ結び付け、実際に有効化できた場合だけ適用します。"
            else -> "利用可能です。現在はオフです。"
        }
    }

    private fun noiseSuppressionAvailableForSelectedInput(): Boolean {
        if (!getNoiseCapability().available) return false
        // With no blocked fingerprint, any input is allowed; otherwise a null selected input also
        // differs and passes.
        val blockedInput = noiseSuppressionUnavailableFingerprint ?: return true
        return selectedInput()?.stableFingerprint != blockedInput
    }

}
