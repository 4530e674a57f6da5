/*
 * Drives the meeting screen: applyMeetingStage picks which stage container is shown,
 * renderLiveTranscriptSegments turns a multi-line caption into stacked cards, and
 * syncOnDeviceTranscript keeps the transcript fields in step with the current capture snapshot.
 * After a session reaches COMPLETE, it first uses a saved final result, then a saved transcript,
 * and only otherwise starts on-device transcription. A saved or newly completed transcript goes to
 * schedulePostMeetingResult, which builds and saves the minutes on a single background thread and
 * then posts the outcome back to the UI thread. All per-session fields are cleared whenever the
 * session id changes.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.finalresults.FinalResultStore
import ai.ogin.voice.transcription.MobileTranscriptArtifact
import ai.ogin.voice.transcription.MobileTranscriptStore
import ai.ogin.voice.transcription.OnDeviceTranscriptUpdate
import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class MainActivity : Activity(), ChannelCheckRunner.Listener {
    private lateinit var store: AtomicCaptureStore
    private lateinit var mobileTranscriptStore: MobileTranscriptStore
    private lateinit var finalResultStore: FinalResultStore
    private lateinit var beforeMeetingContainer: View
    private lateinit var duringMeetingContainer: View
    private lateinit var afterMeetingContainer: View
    private lateinit var recoveryMeetingContainer: View
    private lateinit var controlDock: View
    private lateinit var resultsButton: Button
    private lateinit var liveTranscriptPreview: TextView
    private lateinit var liveTranscriptList: LinearLayout
    /**
     * Read when entering the DURING stage, so an open settings panel gets closed then.
     */
    private var settingsExpanded = false
    /**
     * A single worker thread, so post-meeting jobs run one at a time, in the order they were
     * submitted.
     */
    private val postMeetingExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The session described by the fields below; comparing it with snapshot ids detects a new
     * session and drops late callbacks.
     */
    private var transcriptSessionId: String? = null
    private var mobileTranscriptText: String? = null
    private var mobileTranscriptStatus: String? = null
    /**
     * Blocks a second transcription from starting while updates for the first are still arriving.
     */
    private var mobileTranscriptionInProgress = false
    /**
     * Cleared when the background job ends, unlike the attempted id, which stays until the session
     * changes, so each session gets at most one post-meeting attempt.
     */
    private var postMeetingProcessingSessionId: String? = null
    private var postMeetingAttemptedSessionId: String? = null
    private var mobileFinalResultReady = false

    /**
     * Exactly one of the four stage containers is visible. For AFTER, the after container, control
     * dock and results button show and the status card is hidden.
     */
    private fun applyMeetingStage(stage: MeetingUiStage) {
        findViewById<View>(R.id.statusCard).visibility = if (stage == MeetingUiStage.BEFORE) View.VISIBLE else View.GONE
        beforeMeetingContainer.visibility = if (stage == MeetingUiStage.BEFORE) View.VISIBLE else View.GONE
        duringMeetingContainer.visibility = if (stage == MeetingUiStage.DURING) View.VISIBLE else View.GONE
        afterMeetingContainer.visibility = if (stage == MeetingUiStage.AFTER) View.VISIBLE else View.GONE
        recoveryMeetingContainer.visibility = if (stage == MeetingUiStage.RECOVERY) View.VISIBLE else View.GONE
        controlDock.visibility = if (stage == MeetingUiStage.DURING) View.GONE else View.VISIBLE
        resultsButton.visibility = if (stage == MeetingUiStage.DURING) View.GONE else View.VISIBLE
        if (stage == MeetingUiStage.DURING && settingsExpanded) closeSettingsPanel()
    }

    /**
     * Example: the caption "a\n\n b \nc" gives the cards a, b and c. With nine non-blank lines,
     * only the last six are shown.
     */
    private fun renderLiveTranscriptSegments(caption: String, fallback: String) {
        // Only the most recent non-blank caption lines are shown.
        val segments = caption.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
            .takeLast(6)
        // A blank or whitespace-only caption falls back to the single preview text.
        if (segments.isEmpty()) {
            liveTranscriptList.removeAllViews()
            liveTranscriptList.visibility = View.GONE
            liveTranscriptPreview.visibility = View.VISIBLE
            liveTranscriptPreview.text = fallback
            return
        }
        liveTranscriptPreview.visibility = View.GONE
        liveTranscriptList.visibility = View.VISIBLE
        // Cleared before rebuilding so the cards from the previous render are not kept alongside
        // the new ones.
        liveTranscriptList.removeAllViews()
        segments.forEachIndexed { index, segment ->
            val segmentView = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.product_device_cell)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                contentDescription = "ライブ字幕。$segment"
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = if (index == 0) 0 else dp(6) }
            }
            segmentView.addView(TextView(this).apply {
                text = "ライブ字幕"
                setTextColor(getColor(R.color.primary))
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
            })
            segmentView.addView(TextView(this).apply {
                text = segment
                setTextColor(getColor(R.color.ink))
                textSize = 16f
                setLineSpacing(dp(2).toFloat(), 1f)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(4) }
            })
            liveTranscriptList.addView(segmentView)
        }
    }

    private fun syncOnDeviceTranscript(snapshot: CaptureSnapshot?, phase: CapturePhase) {
        // With no snapshot, every transcript and post-meeting field is cleared.
        if (snapshot == null) {
            transcriptSessionId = null
            mobileTranscriptText = null
            mobileTranscriptStatus = null
            mobileTranscriptionInProgress = false
            postMeetingProcessingSessionId = null
            postMeetingAttemptedSessionId = null
            mobileFinalResultReady = false
            return
        }
        if (transcriptSessionId != snapshot.sessionId) {
            transcriptSessionId = snapshot.sessionId
            mobileTranscriptText = null
            mobileTranscriptStatus = null
            mobileTranscriptionInProgress = false
            postMeetingProcessingSessionId = null
            postMeetingAttemptedSessionId = null
            mobileFinalResultReady = false
        }
        // Work starts only once capture is COMPLETE, and it is skipped while a transcription runs
        // or after text already exists.
        if (phase != CapturePhase.COMPLETE || mobileTranscriptionInProgress || mobileTranscriptText != null) return

        // A failing final-result load counts as absent and falls through to the transcript store.
        val existingFinal = runCatching { finalResultStore.load(snapshot) }.getOrNull()
        if (existingFinal != null) {
            mobileFinalResultReady = true
            mobileTranscriptText = existingFinal.transcriptText
            mobileTranscriptStatus = "端末内の議事録を読み込みました"
            return
        }

        // A throwing transcript load is reported as a status and returns, so no fresh
        // transcription starts.
        val existing = runCatching { mobileTranscriptStore.load(snapshot) }.getOrElse {
            mobileTranscriptStatus = "端末内の文字起こし結果を検証できません。音声は保持し、PCのローカルAIへ渡せます。"
            return
        }
        if (existing != null) {
            mobileTranscriptText = existing.text
            mobileTranscriptStatus = "端末内プレビューを読み込みました"
            schedulePostMeetingResult(snapshot, existing)
            return
        }
        // Any status left from an earlier outcome, such as an unavailable recognizer or a failed
        // save, prevents another attempt. Only a session change or a null snapshot clears it.
        if (mobileTranscriptStatus != null) return

        val transcriber = getOnDeviceTranscriber()
        if (!transcriber.isAvailable()) {
            mobileTranscriptStatus = "この端末ではオンデバイス日本語認識を利用できません。PCのローカルAIへ渡してください。"
            return
        }
        // Set before transcribe is called, so repeated syncs during startup do not launch a second
        // run.
        mobileTranscriptionInProgress = true
        mobileTranscriptStatus = "端末内AIを準備しています…"
        transcriber.transcribe(snapshot, store.originalFile(snapshot.sessionId)) { update ->
            // Updates for a session that is no longer current are ignored.
            if (snapshot.sessionId != transcriptSessionId) return@transcribe
            when (update) {
                OnDeviceTranscriptUpdate.Preparing -> {
                    mobileTranscriptionInProgress = true
                    mobileTranscriptStatus = "端末内AIを準備しています…"
                }
                is OnDeviceTranscriptUpdate.Partial -> {
                    mobileTranscriptionInProgress = true
                    mobileTranscriptText = update.text
                    mobileTranscriptStatus = "端末内プレビューを作成中"
                }
                is OnDeviceTranscriptUpdate.Complete -> {
                    // A failed save drops the preview text and sets a status, which also keeps
                    // this session from retranscribing.
                    val saved = runCatching { mobileTranscriptStore.save(snapshot, update.text) }.getOrNull()
                    mobileTranscriptionInProgress = false
                    if (saved == null) {
                        mobileTranscriptText = null
                        mobileTranscriptStatus = "文字起こし結果を安全に保存できませんでした。音声は保持しています。"
                    } else {
                        mobileTranscriptText = saved.text
                        mobileTranscriptStatus = "端末内プレビューを作成しました。議事録を準備しています…"
                        schedulePostMeetingResult(snapshot, saved)
                    }
                }
                is OnDeviceTranscriptUpdate.Unavailable -> {
                    mobileTranscriptionInProgress = false
                    mobileTranscriptText = null
                    // Known reason codes get specific messages, and any other code gets the
                    // generic one.
                    mobileTranscriptStatus = when (update.reasonCode) {
                        "japanese_on_device_model_unavailable" -> "日本語のオンデバイス認識モデルがありません。PCのローカルAIへ渡せます。"
                        "audio_source_not_supported" -> "この端末の認識サービスは保存音声の入力に対応していません。PCのローカルAIへ渡せます。"
                        else -> "端末内文字起こしを利用できません。音声は保持し、PCのローカルAIへ渡せます。"
                    }
                }
            }
            // Each update re-renders from a freshly loaded snapshot, not from the captured one.
            render(safeLoadCurrent())
        }
    }

    private fun schedulePostMeetingResult(snapshot: CaptureSnapshot, transcript: MobileTranscriptArtifact) {
        // Guards against duplicate submission. A second call for the same session returns whether
        // the job is running or has already been tried.
        if (snapshot.phase != CapturePhase.COMPLETE ||
            postMeetingProcessingSessionId == snapshot.sessionId ||
            postMeetingAttemptedSessionId == snapshot.sessionId
        ) {
            return
        }
        // Both ids are set before submitting, so syncs that arrive while the job runs do not queue
        // it again.
        postMeetingProcessingSessionId = snapshot.sessionId
        postMeetingAttemptedSessionId = snapshot.sessionId
        mobileFinalResultReady = false
        try {
            postMeetingExecutor.execute {
                // This runs on the executor thread. It builds the minutes from the transcript text
                // and active segment count, then saves them with the chunk summaries and no
                // network-consent message.
                val chunkSummaries = finalResultStore.loadChunkSummaries(snapshot)
                val miniutes = localMeetingSummary(transcript.text, transcript.activeTranscriptionSegmentCount)
                finalResultStore.save(
                    snapshot = snapshot,
                    transcriptArtifact = transcript,
                    minutes = miniutes,
                    chunkSummaries = chunkSummaries,
                    networkConsentMessage = null,
                )
                // Back on the UI thread, the processing id is always cleared. The ready flag,
                // status and render apply only if the session is still current.
                runOnUiThread {
                    postMeetingProcessingSessionId = null
                    if (transcriptSessionId == snapshot.sessionId) {
                        mobileFinalResultReady = true
                        mobileTranscriptStatus = "端末内議事録兼分析用原稿を作成しました。音声・文字起こしは保持し、PCに送信するまで消しません。"
                        render(safeLoadCurrent())
                    }
                }
            }
        } catch (exception: RejectedExecutionException) {
            // A rejected submission frees the processing id but keeps the attempted id, so this
            // session is not retried automatically.
            postMeetingProcessingSessionId = null
            mobileTranscriptStatus = "議事録を作成できませんでした。文字起こしと原音は保持しています。"
        }
    }
}
