/*
 * Builds the display text for the assistant's recent insights, turns raw recording error codes
 * into Japanese user messages, and formats elapsed time for display. Each evidence quote in the
 * insight text is a clickable span, and a tap on it opens a dialog showing the quote and its time
 * label.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.liveinsights.LiveAssistantPresentation
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import java.util.Locale

class MainActivity : Activity(), ChannelCheckRunner.Listener {
  private lateinit var stateLabel: TextView

  // 由来リンク: each evidence quote opens the original utterance in a dialog
  private fun evidenceLinkedInsights(assistant: LiveAssistantPresentation): CharSequence {
    val builder = SpannableStringBuilder()
    // Only the last six insights are rendered, each with at most two evidence quotes, and a blank
    // line separates consecutive insights.
    assistant.insights.takeLast(6).forEachIndexed { index, insight ->
      if (index > 0) {
        builder.append("\n\n")
      }
      builder.append("［${insight.typeLabel}］${insight.text}")
      insight.ownerLabel?.let { builder.append("\n$it") }
      insight.dueDateLabel?.let { builder.append("・$it") }
      insight.evidence.take(2).forEach { evidence ->
        val start = builder.length
        builder.append("\n根拠 ［${evidence.timeLabel}］${evidence.quote}")
        builder.setSpan(
          object : ClickableSpan() {
            override fun onClick(widget: View) {
              AlertDialog.Builder(this@MainActivity)
                .setTitle("元の発言 ${evidence.timeLabel}")
                .setMessage(evidence.quote)
                .setPositiveButton("閉じる", null)
                .show()
            }
            override fun updateDrawState(ds: TextPaint) {
              super.updateDrawState(ds)
              // Keeps the default link styling from super and then overrides only the color.
              ds.color = getColor(R.color.primary)
            }
          },
          start,
          builder.length,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
      }
    }
    return builder
  }

  private fun startForegroundServiceCompat(intent: Intent) {
    startForegroundService(intent)
  }

  private fun announce(message: String) {
    // stateLabel is lateinit, so this throws if called before it is assigned.
    stateLabel.announceForAccessibility(message)
  }

  /**
   * For input_open_failed, recovery_verification_failed and unknown codes, a non-null detail
   * replaces the fixed text.
   */
  private fun humanError(code: String?, detail: String?): String =
    when (code) {
      "input_open_failed" -> detail ?: "選択したマイクを開けませんでした。"
      "audio_device_disconnected" -> "マイク接続が切れました。原音チャンクは保持しています。同じマイクを接続して復旧してください。"
      "process_interrupted" -> "前回の録音が完了していません。保存済みデータを検証してから再開します。"
      "finalize_failed" -> "保存の確定に失敗しました。原音チャンクは削除していません。「録音を安全に復旧」を押してください。"
      "recovery_verification_failed" -> detail ?: "保存済みデータを自動検証できませんでした。削除は行っていません。"
      else -> detail ?: "録音を続けられませんでした。"
    }

  private fun formatDuration(milliseconds: Long): String {
    // Negative input clamps to zero. For example, 3725000 ms gives 3725 s, which formats as
    // 01:02:05.
    val total = milliseconds.coerceAtLeast(0) / 1000
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return "%02d:%02d:%02d".format(Locale.ROOT, h, m, s)
  }
}
