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
package ai.ogin.voice

import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.interpretation.VoiceInterpretationSnapshot
import ai.ogin.voice.interpretation.VoiceInterpretationStateStore
import ai.ogin.voice.live.LiveUiSnapshot
import ai.ogin.voice.liveinsights.LiveAssistantPreferences
import ai.ogin.voice.liveinsights.LiveAssistantPresenter
import ai.ogin.voice.liveinsights.LiveAssistantReducer
import ai.ogin.voice.liveinsights.LiveAssistantSnapshot
import ai.ogin.voice.liveinsights.LiveAssistantStateStore
import ai.ogin.voice.liveinsights.LiveInsightProviderKind
import ai.ogin.voice.liveinsights.LiveTranslationStatus
import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView

// This file shows part of the class MainActivity: the live assistant panel. It renders
// translation and insight text, the related buttons, and the stored snapshots for a session.
// Members used here but declared in other parts of the class:
//   companion object: private val TRANSLATION_LANGUAGES: List<TranslationLanguageChoice>
//   private fun renderVoiceInterpretation(snapshot: VoiceInterpretationSnapshot?)
//   private fun evidenceLinkedInsights(assistant: LiveAssistantPresentation): CharSequence
class MainActivity : Activity(), ChannelCheckRunner.Listener {
    /**
     * Read on every render and passed into LiveAssistantReducer, so a preference change takes
     * effect on the next render even when the stored state predates it.
     */
    private var liveAssistantPreferences: LiveAssistantPreferences = LiveAssistantPreferences()
    private lateinit var liveAssistantStateStore: LiveAssistantStateStore
    private lateinit var translationStatusLabel: TextView
    private lateinit var translationSetupButton: Button
    private lateinit var translationPauseButton: Button
    private lateinit var translationCopyButton: Button
    private lateinit var liveTranslationPreview: TextView
    private lateinit var liveInsightsStatusLabel: TextView
    private lateinit var liveInsightsPreview: TextView
    private lateinit var voiceInterpretationStateStore: VoiceInterpretationStateStore
    private var voiceInterpretationSnapshot: VoiceInterpretationSnapshot? = null
    private var liveUiSnapshot: LiveUiSnapshot? = null
    /**
     * Holds the state as loaded, before any reset or preference update; it is null when nothing is
     * stored or the load threw.
     */
    private var liveAssistantSnapshot: LiveAssistantSnapshot? = null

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
                        providerKind = LiveInsightProviderKind.LOCAL_EXTRACTIVE,
                    )
                // Example: with stored sourceLiveVersion 12 and selectedVersion 9, the state
                // starts over at version 9. When selectedVersion is 0, this check is skipped and
                // the stored state is kept.
                selectedVersion > 0L && loadedState.sourceLiveVersion > selectedVersion ->
                    LiveAssistantReducer.initial(
                        sessionId,
                        selectedVersion,
                        liveAssistantPreferences,
                        providerKind = LiveInsightProviderKind.LOCAL_EXTRACTIVE,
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
                append(presentation.translationHeadline)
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
        translationPauseButton.isEnabled = presentation.canPauseTranslation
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
                presentation.translationMessage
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
}
