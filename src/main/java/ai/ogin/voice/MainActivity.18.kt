/*
 * Shows the voice interpretation settings screen and keeps its widgets in step with a
 * VoiceInterpretationPreferences value and the latest VoiceInterpretationSnapshot. Rendering reads
 * the stored preferences for switch, seek bar and spinner state, and reads the snapshot for the
 * available voices, the echo warning and the status text. Widget writes happen inside a guard
 * flag, so change handlers can tell a redraw from a user edit.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.interpretation.TextToSpeechVoiceOption
import ai.ogin.voice.interpretation.VoiceInterpretationPreferences
import ai.ogin.voice.interpretation.VoiceInterpretationSnapshot
import android.app.Activity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

class MainActivity : Activity(), ChannelCheckRunner.Listener {
    private lateinit var voiceInterpretationEnabledSwitch: Switch
    private lateinit var voiceInterpretationEchoWarning: TextView
    private lateinit var voiceInterpretationStatusLabel: TextView
    private lateinit var voiceInterpretationRateSeekBar: SeekBar
    private lateinit var voiceInterpretationRateLabel: TextView
    private lateinit var voiceInterpretationVolumeSeekBar: SeekBar
    private lateinit var voiceInterpretationVolumeLabel: TextView
    private lateinit var voiceInterpretationVoiceSpinner: Spinner
    private lateinit var voiceInterpretationSpeakerSwitch: Switch
    private lateinit var voiceInterpretationPauseButton: Button
    /**
     * Set to true only while renderVoiceInterpretation writes widget state. Handlers that check it
     * can skip the changes the redraw itself causes.
     */
    private var ignoreVoiceInterpretationCallbacks = false
    private var voiceInterpretationPreferences = VoiceInterpretationPreferences()
    /**
     * Lines up with the spinner entries shifted by one: position 0 is the automatic entry and
     * position n is voiceOptions[n - 1].
     */
    private var voiceOptions: List<TextToSpeechVoiceOption> = emptyList()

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

}
