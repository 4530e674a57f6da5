/*
 * Connects the live translation and voice interpretation controls of the activity to two
 * preference objects held in fields, `liveAssistantPreferences` and
 * `voiceInterpretationPreferences`. Each listener builds a changed copy of one of these objects
 * and hands it to an update helper, so a control never edits preferences in place. The two ignore
 * flags are set around changes the code itself makes to a control, so those changes are not
 * written back as if the user had made them. The view fields must be bound before either configure
 * method runs, because both methods read them directly.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.interpretation.TextToSpeechVoiceOption
import ai.ogin.voice.interpretation.VoiceInterpretationPreferences
import ai.ogin.voice.live.LiveUiSnapshot
import ai.ogin.voice.liveinsights.LiveAssistantPreferences
import ai.ogin.voice.liveinsights.LiveAssistantPreferencesStore
import ai.ogin.voice.liveinsights.LiveTranslationViewMode
import android.app.Activity
import android.app.AlertDialog
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

// This file shows one part of the MainActivity class: the setup of the live
// assistant and voice interpretation controls, with their listeners.
// Members used here but declared in other parts of the class:
//   val TRANSLATION_LANGUAGES: List<TranslationLanguageChoice> (companion object)
//   private fun getSystemTranslationProvider(): SystemTranslationProvider
//   private fun updateVoiceInterpretationPreferences(preferences: VoiceInterpretationPreferences)
//   private fun copyVisibleTranslations()
//   private fun updateLiveTranslationViewMode(mode: LiveTranslationViewMode)
//   private fun updateLiveAssistantPreferences()
//   private fun syncLiveTranslationModeButtons()
//   private fun render(snapshot: CaptureSnapshot)
//   private fun safeLoadCurrent(z: Boolean = ...): CaptureSnapshot
//   private fun renderVoiceInterpretation(snapshot: VoiceInterpretationSnapshot?)
class MainActivity : Activity(), ChannelCheckRunner.Listener {
    /**
     * Persists live assistant preferences. The translation pause button writes to it directly.
     */
    private lateinit var liveAssistantPreferencesStore: LiveAssistantPreferencesStore
    /**
     * Current live assistant preferences. They hold the target language for the spinner and setup
     * button and the translation pause flag.
     */
    private var liveAssistantPreferences: LiveAssistantPreferences = LiveAssistantPreferences.DEFAULT
    /**
     * Most recent live snapshot. The setup button reads only its `languageTag` from it, as the
     * source language.
     */
    private var liveUiSnapshot: LiveUiSnapshot? = null
    /**
     * While true, the translation language spinner listener does not call
     * `updateLiveAssistantPreferences`.
     */
    private var ignoreLiveAssistantCallbacks: Boolean = false
    /**
     * While true, every voice interpretation listener returns without updating preferences.
     */
    private var ignoreVoiceInterpretationCallbacks: Boolean = false
    private lateinit var translationStatusLabel: TextView
    private lateinit var translationLanguageSpinner: Spinner
    private lateinit var translationSetupButton: Button
    private lateinit var translationPauseButton: Button
    private lateinit var translationCopyButton: Button
    private lateinit var sourceAndTranslationButton: Button
    private lateinit var translationOnlyButton: Button
    private lateinit var voiceInterpretationEnabledSwitch: Switch
    private lateinit var voiceInterpretationSpeakerSwitch: Switch
    private lateinit var voiceInterpretationVoiceSpinner: Spinner
    private lateinit var voiceInterpretationRateSeekBar: SeekBar
    private lateinit var voiceInterpretationVolumeSeekBar: SeekBar
    private lateinit var voiceInterpretationRateLabel: TextView
    private lateinit var voiceInterpretationVolumeLabel: TextView
    private lateinit var voiceInterpretationPauseButton: Button
    /**
     * Source of every `copy` in the voice listeners, so each change keeps the fields it does not
     * touch.
     */
    private var voiceInterpretationPreferences: VoiceInterpretationPreferences = VoiceInterpretationPreferences.DEFAULT
    /**
     * Named voices for the voice spinner. Spinner position n maps to `voiceOptions[n - 1]`.
     */
    private var voiceOptions: List<TextToSpeechVoiceOption> = emptyList()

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
            val pendingIntent = getSystemTranslationProvider()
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
                    voiceInterpretationPreferences.copy(speakerPlaybackAcknowledged = false)
                )
                return@setOnCheckedChangeListener
            }
            // Only the positive button sets `speakerPlaybackAcknowledged`. Refusing or cancelling
            // leaves preferences unchanged.
            AlertDialog.Builder(this)
                .setTitle("スピーカー再生を許可しますか？")
                .setMessage("スピーカーの読み上げ音をマイクが拾い、録音や字幕に混ざる可能性があります。ヘッドホン接続を推奨します。")
                .setPositiveButton("リスクを理解して許可") { _, _ ->
                    updateVoiceInterpretationPreferences(
                        voiceInterpretationPreferences.copy(speakerPlaybackAcknowledged = true)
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
}
