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
package ai.ogin.voice

import ai.ogin.voice.capture.CaptureChannelMode
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.capture.RecordingForegroundService
import ai.ogin.voice.interpretation.VoiceInterpretationPreferences
import ai.ogin.voice.interpretation.VoiceInterpretationPreferencesStore
import ai.ogin.voice.interpretation.VoiceInterpretationSnapshot
import ai.ogin.voice.liveinsights.LiveAssistantPreferences
import ai.ogin.voice.liveinsights.LiveAssistantPreferencesStore
import ai.ogin.voice.liveinsights.LiveAssistantPresenter
import ai.ogin.voice.liveinsights.LiveAssistantSnapshot
import ai.ogin.voice.liveinsights.LiveTranslationViewMode
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

// Part of MainActivity: it wires the online meeting audio and translation controls,
// the live translation view mode and channel mode selection, and saves preferences.
// Members used here but declared in other parts:
//   val TRANSLATION_LANGUAGES: List<TranslationLanguageChoice>   (companion)
//   private fun syncChannelModeButtons()
//   private fun render(snapshot: CaptureSnapshot?)
//   private fun safeLoadCurrent(refresh: Boolean = false): CaptureSnapshot?
//   private fun renderVoiceInterpretation(snapshot: VoiceInterpretationSnapshot?)
//   private fun renderOnlineMeetingAudio(captureSnapshot: CaptureSnapshot?, cachedSnapshot: OnlineMeetingAudioSnapshot?)
//   private fun announce(message: String)
class MainActivity :
    Activity(),
    ChannelCheckRunner.Listener {

    /**
     * Request codes given to startActivityForResult, so the consent screen result and the file
     * picker result can be told apart.
     */
    private companion object {
        private const val CREATE_ONLINE_MEETING_AUDIO_REQUEST = 7302
        private const val IMPORT_ONLINE_MEETING_AUDIO_REQUEST = 7303
    }

    /**
     * Session id recorded just before the consent screen is launched; it is reset to null when
     * that launch throws.
     */
    private var pendingMediaProjectionSessionId: String? = null
    /**
     * Session id recorded just before the file picker is launched; it is reset to null when that
     * launch throws.
     */
    private var pendingAudioImportSessionId: String? = null
    private lateinit var channelModeSpinner: Spinner
    private lateinit var onlineMeetingAudioStatusLabel: TextView
    private lateinit var onlineMeetingAudioConsentButton: Button
    private lateinit var onlineMeetingAudioStopButton: Button
    private lateinit var onlineMeetingAudioImportButton: Button
    private lateinit var translationLanguageSpinner: Spinner
    private lateinit var sourceAndTranslationButton: Button
    private lateinit var translationOnlyButton: Button
    private lateinit var translationStatusLabel: TextView
    private var liveAssistantSnapshot: LiveAssistantSnapshot? = null
    /**
     * The methods here replace this with copy() rather than mutating it, and compare against it to
     * skip saves that would change nothing.
     */
    private var liveAssistantPreferences = LiveAssistantPreferences()
    private lateinit var liveAssistantPreferencesStore: LiveAssistantPreferencesStore
    private lateinit var voiceInterpretationStatusLabel: TextView
    private var voiceInterpretationSnapshot: VoiceInterpretationSnapshot? = null
    /**
     * updateVoiceInterpretationPreferences restores the previous value here when saving fails, so
     * memory matches what was last stored.
     */
    private var voiceInterpretationPreferences = VoiceInterpretationPreferences()
    private lateinit var voiceInterpretationPreferencesStore: VoiceInterpretationPreferencesStore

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

}
