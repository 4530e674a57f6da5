/*
 * Shows the state of an audio capture session and the connected microphone inputs, and turns the
 * outcome of on-device post-meeting processing into a status message. Input lists are read on a
 * single background thread, and the result is applied on the UI thread only if no newer refresh
 * has started since. A generation counter tracks this. Post-meeting results are ingested on the
 * calling thread, then the UI update is posted. That update is dropped if the transcript session
 * has changed or the activity is going away. Background work only captures copies of values such
 * as the generation, the snapshot and fingerprints; it never reads the mutable fields directly.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.AudioInputCatalog
import ai.ogin.voice.capture.AudioInputDescriptor
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSettingsStore
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.capture.InputSelectionPolicy
import ai.ogin.voice.capture.SuccessfulInputStore
import ai.ogin.voice.finalresults.FinalResultIngestionController
import ai.ogin.voice.finalresults.FinalResultIngestionFailure
import ai.ogin.voice.finalresults.FinalResultIngestionOutcome
import ai.ogin.voice.finalresults.OnDevicePostMeetingFinalProcessor
import ai.ogin.voice.transcription.MobileTranscriptArtifact
import android.app.Activity
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class MainActivity : Activity(), ChannelCheckRunner.Listener {
    private lateinit var captureSettingsStore: CaptureSettingsStore
    private lateinit var connectionSummary: TextView
    private lateinit var djiHardwareStatus: TextView
    private lateinit var finalResultIngestionController: FinalResultIngestionController
    private lateinit var inputCatalog: AudioInputCatalog
    /**
     * With a single thread, refresh jobs run one at a time in the order they were submitted;
     * results from stale jobs are still discarded by the generation check.
     */
    private val inputRefreshExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Each refresh increments this and keeps its own copy. For example, if refresh 3 is still
     * loading when refresh 4 starts, refresh 3's result finds 3 != 4 and is ignored.
     */
    private var inputRefreshGeneration = 0L
    private var inputs: List<AudioInputDescriptor> = emptyList()
    private lateinit var inputSpinner: Spinner
    private var liveSoftwareMuted = false
    private var mobileFinalResultReady = false
    private var mobileTranscriptStatus: String? = null
    private var postMeetingProcessingSessionId: String? = null
    private lateinit var softwareMuteButton: Button
    private lateinit var successfulInputStore: SuccessfulInputStore
    private var transcriptSessionId: String? = null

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
                        successfulFingerprint = successfulInputStore.load(),
                        lastSelectedFingerprint = captureSettingsStore.loadSelectedInputFingerprint()
                    )
                } catch (_: Throwable) {
                    InputRefreshResult(
                        inputs = emptyList(),
                        successfulFingerprint = null,
                        lastSelectedFingerprint = null
                    )
                }
                runOnUiThread {
                    // Skips the update if the activity is closing or a newer refresh has started.
                    if (isFinishing || isDestroyed || generation != inputRefreshGeneration) return@runOnUiThread
                    applyInputRefresh(
                        refresh = refresh,
                        captureSnapshot = captureSnapshot,
                        sessionFingerprint = preservedSessionFingerprint,
                        previousFingerprint = previousSelection?.stableFingerprint,
                        announce = announce
                    )
                }
            }
        } catch (_: RejectedExecutionException) {
            // The executor no longer accepts work; this refresh is skipped.
        }
    }

    /**
     * Carries the three background reads together to the UI thread as one immutable value.
     */
    private data class InputRefreshResult(
        val inputs: List<AudioInputDescriptor>,
        val successfulFingerprint: String?,
        val lastSelectedFingerprint: String?
    )
}
