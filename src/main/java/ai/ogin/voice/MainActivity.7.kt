/*
 * Hosts the recording screen and wires up its settings overlay, its menu of actions during a live
 * recording, its advanced-details toggle and its capture-setting controls. Opening the overlay
 * raises the scrim and panel above the record button and takes the screen behind them out of focus
 * and accessibility; closing reverses this and returns focus to the saved view.
 * configureSettingsUi loads saved preferences and writes them into the controls while
 * ignoreSettingsCallbacks is set. It then attaches listeners that pass only user edits to
 * onCaptureSettingChanged, so all view fields must be bound first.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.CaptureChannelMode
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.capture.RecordingForegroundService
import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch

class MainActivity : Activity(), ChannelCheckRunner.Listener {
    private var settingsExpanded = false
    private var advancedDetailsExpanded = false
    /**
     * Local mute flag, ORed with the snapshot's flag when choosing the mute menu label.
     */
    private var liveSoftwareMuted = false
    /**
     * View that gets focus back when the overlay closes; it is cleared afterwards so no stale view
     * is kept.
     */
    private var settingsReturnFocus: View? = null

    private lateinit var mainScroll: ScrollView
    private lateinit var settingsToggleButton: Button
    private lateinit var recordButton: Button
    private lateinit var controlDock: View
    private lateinit var settingsScrim: View
    private lateinit var settingsPanel: View
    private lateinit var settingsCloseButton: Button
    private lateinit var inputSpinner: Spinner
    private lateinit var channelModeSpinner: Spinner
    private lateinit var autoChannelButton: Button
    private lateinit var monoChannelButton: Button
    private lateinit var stereoChannelButton: Button
    private lateinit var gainSeekBar: SeekBar
    private lateinit var noiseReductionSwitch: Switch
    private lateinit var advancedToggleButton: Button
    private lateinit var advancedDetailsPanel: View
    /**
     * True while code writes values into the controls, so their listeners do not report those
     * writes as setting changes.
     */
    private var ignoreSettingsCallbacks = false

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
            preferences.noiseSuppressionRequested && getNoiseCapability().available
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

}
