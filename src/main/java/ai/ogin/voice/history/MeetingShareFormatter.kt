/*
 * Builds the share subject and plain-text body for one saved meeting. It combines the record's
 * title and time, status text from MeetingResultPresenter, the result's transcript segments,
 * summary, decisions and to-dos, and a device-local link from MeetingLocalLink. Summary, decision
 * and to-do lines cite evidence by looking up segment ids in the same result and rendering each as
 * a time range with a shortened quote. The same local URI appears inside the text and as its own
 * payload field.
 */
package ai.ogin.voice.history

import ai.ogin.voice.finalresults.EvidenceLinkedResultItem
import ai.ogin.voice.finalresults.MobileFinalResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object MeetingShareFormatter {
    private const val MaxEvidenceQuoteCharacters = 80

    fun format(record: MeetingHistoryRecord, result: MobileFinalResult): MeetingSharePayload {
        val presentation = MeetingResultPresenter.describe(record, result)
        val uri = MeetingLocalLink.create(record.meetingId)
        return MeetingSharePayload(
            subject = "${record.title} — ${presentation.title}",
            text = buildString {
                appendLine("OginAI Voice")
                appendLine(record.title)
                // The time shown is the start time when one is recorded, else the creation time,
                // formatted with a fixed Japanese locale.
                appendLine(SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).format(Date(record.startedAtEpochMs ?: record.createdAtEpochMs)))
                appendLine("【${presentation.statusLabel}】")
                appendLine(presentation.statusDescription)
                appendLine()
                appendLine("## 文字起こし")
                // The transcript header is always written; with no segments it stands alone.
                result.segments.forEach {
                    appendLine("[${formatDuration(it.startMs)}–${formatDuration(it.endMs)}] ${it.text}")
                }
                appendEvidenceSection("要約", result.summary, result)
                appendEvidenceSection("決定事項", result.decisions, result)
                if (result.todos.isNotEmpty()) {
                    appendLine()
                    appendLine("## ToDo")
                    result.todos.forEach { todo ->
                        appendLine("・${todo.text} / 担当: ${todo.owner} / 期限: ${todo.dueDate ?: "未確認"}")
                        appendLine("  根拠: ${evidenceText(todo.evidenceSegmentIds, result)}")
                    }
                }
                appendLine()
                appendLine("## 会議中表示との差分")
                appendLine(presentation.liveDifferenceText)
                appendLine()
                appendLine("## この端末で開く")
                appendLine(uri.toASCIIString())
                append("※これはクラウド共有URLではありません。この会議が保存された同じ端末のOginAI Voiceでのみ開けます。")
            },
            localMeetingUri = uri,
        )
    }

    private fun StringBuilder.appendEvidenceSection(
        title: String,
        items: List<EvidenceLinkedResultItem>,
        result: MobileFinalResult,
    ) {
        // An empty list adds nothing, not even its heading, unlike the transcript section.
        if (items.isEmpty()) return
        appendLine()
        appendLine("## $title")
        items.forEach { item ->
            appendLine("・${item.text}")
            appendLine("  根拠: ${evidenceText(item.evidenceSegmentIds, result)}")
        }
    }

    fun evidenceText(ids: List<String>, result: MobileFinalResult): String {
        // Segments are indexed by id once per call; each cited id must exist in this result or
        // requireNotNull throws.
        val resultSegments = result.segments.associateBy { it.segmentId }
        return ids.joinToString(" / ") { id ->
            val segment = requireNotNull(resultSegments[id])
            // Runs of whitespace collapse to one space; a 100-character quote keeps 79 characters,
            // trailing spaces trimmed, plus an ellipsis, so quotes never exceed 80 characters.
            val quote = segment.text.replace(Regex("""[\p{Z}\s]+"""), " ").trim().let {
                if (it.length <= MaxEvidenceQuoteCharacters) it
                else it.take(MaxEvidenceQuoteCharacters - 1).trimEnd() + "…"
            }
            "${formatDuration(segment.startMs)}–${formatDuration(segment.endMs)}「$quote」"
        }
    }

    fun formatDuration(ms: Long): String {
        // Milliseconds truncate to whole seconds: 3,725,000 gives 1:02:05, while 65,000 gives
        // 01:05 with no hour field.
        val totalSeconds = ms / 1_000
        val hours = totalSeconds / 3_600
        val minutes = (totalSeconds % 3_600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
        else String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
    }
}
