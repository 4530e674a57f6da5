package ai.ogin.voice.finalresults

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object PostMeetingExtractivePolicy {
    const val OWNER_NEEDS_REVIEW = "担当者を確認"
    private const val MAX_SUMMARY_ITEMS = 5
    private val sentenceBoundary = Regex("""(?<=[。！？!?])\s*|[\r\n]+""")
    private val decisionSignal = Regex(
        """(?:決定|合意|確定|決め|承認|採用|見送|decid(?:e|ed)|agreed?|approved?)""",
        RegexOption.IGNORE_CASE,
    )
    private val actionSignal = Regex(
        """(?:ToDo|TODO|担当|期限|までに|してください|する必要|対応|確認|送(?:る|付)|準備|実施|作成|連絡|action|owner|due|must|will|send|prepare|review|follow[ -]?up)""",
        RegexOption.IGNORE_CASE,
    )
    private val explicitOwner = Regex(
        """(?:担当|owner)\s*[:：]\s*([^\s、。,:：]{1,32}?)(?=が|は|に|、|。|\s|$)""",
        RegexOption.IGNORE_CASE,
    )
    private val namedActor = Regex("""([^\s、。]{1,16})(?:さん|氏|様)が""")
    private val isoDate = Regex("""(?<!\d)(20\d{2}-\d{2}-\d{2})(?!\d)""")
    private val japaneseDate = Regex("""(?<!\d)(\d{1,2})月(\d{1,2})日""")

    /**
     * Control characters other than tab, line feed and carriage return become spaces, and runs of
     * spaces and tabs collapse to one. The text is split after sentence-ending punctuation or at
     * line breaks; pieces longer than 32,768 characters are chunked, and at most 10,000 pieces are
     * kept.
     */
    fun sentences(text: String): List<String> {
        val bounded = text.replace(Regex("[\u0000-\u0008\u000B\u000C\u000E-\u001F]"), " ")
            .replace(Regex("""[ \t]+"""), " ")
            .trim()
        require(bounded.isNotBlank())
        return sentenceBoundary.split(bounded).map { sentence -> sentence.trim() }.filter { sentence -> sentence.isNotBlank() }
            .flatMap { sentence -> if (sentence.length <= 32_768) listOf(sentence) else sentence.chunked(32_768) }
            .take(10_000)
            .ifEmpty { listOf(bounded) }
    }

    fun segments(parts: List<String>, durationMs: Long, languageTag: String): List<FinalTranscriptSegment> {
        require(durationMs > 0L)
        // The part count is capped at durationMs so each segment can get at least 1 ms; for
        // example, 5 parts over 3 ms keeps only the first 3.
        val bounded = parts.take(minOf(parts.size, durationMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))
        require(bounded.isNotEmpty())
        val totalWeight = bounded.sumOf { part -> part.length.coerceAtLeast(1).toLong() }
        var start = 0L
        // Spread the duration by text length, leaving at least 1 ms for every remaining segment.
        return bounded.mapIndexed { index, text ->
            val fixedEnd = if (index == bounded.lastIndex) durationMs else {
                // Empty parts weigh 1. For part lengths 1 and 3 over 100 ms, the total weight is
                // 4, so the first segment ends at 100*1/4 = 25, inside the clamp range 1..99, and
                // the last ends at 100.
                val cumulativeWeight = bounded.take(index + 1).sumOf { part -> part.length.coerceAtLeast(1).toLong() }
                (durationMs * cumulativeWeight / totalWeight).coerceIn(start + 1L, durationMs - (bounded.lastIndex - index))
            }
            // Ids are 1-based and padded to five digits, such as final-00001, and each segment
            // starts where the previous one ended.
            FinalTranscriptSegment("final-${(index + 1).toString().padStart(5, '0')}", start, fixedEnd, text, languageTag).also {
                start = fixedEnd
            }
        }
    }

    /**
     * The summary is just the first five segments, taken verbatim and in order.
     */
    fun summary(segments: List<FinalTranscriptSegment>): List<EvidenceLinkedResultItem> = segments.take(MAX_SUMMARY_ITEMS).mapIndexed { index, segment ->
        EvidenceLinkedResultItem("summary-${index + 1}", segment.text, listOf(segment.segmentId))
    }

    fun decisions(segments: List<FinalTranscriptSegment>): List<EvidenceLinkedResultItem> = segments.filter { segment -> decisionSignal.containsMatchIn(segment.text) }
        .take(128).mapIndexed { index, segment -> EvidenceLinkedResultItem("decision-${index + 1}", segment.text, listOf(segment.segmentId)) }

    /**
     * At most 128 to-dos are kept, numbered only among the segments that matched.
     */
    fun todos(segments: List<FinalTranscriptSegment>, createdAtEpochMs: Long): List<FinalTodoItem> = segments.filter { segment -> actionSignal.containsMatchIn(segment.text) }
        .take(128).mapIndexed { index, segment ->
            FinalTodoItem("todo-${index + 1}", segment.text, owner(segment.text) ?: OWNER_NEEDS_REVIEW, dueDate(segment.text, createdAtEpochMs), listOf(segment.segmentId))
        }

    /**
     * An explicit owner label wins over a name followed by an honorific and が.
     */
    private fun owner(text: String): String? = explicitOwner.find(text)?.groupValues?.get(1) ?: namedActor.find(text)?.groupValues?.get(1)

    private fun dueDate(text: String, createdAtEpochMs: Long): String? {
        // If an ISO-form match is not a real calendar date, the result is null and the month/day
        // form is never tried.
        isoDate.find(text)?.groupValues?.get(1)?.let { value -> return runCatching { LocalDate.parse(value).toString() }.getOrNull() }
        val match = japaneseDate.find(text) ?: return null
        // Month/day dates take the year of the creation time in Japan.
        val year = Instant.ofEpochMilli(createdAtEpochMs).atZone(ZoneId.of("Asia/Tokyo")).year
        // An impossible month or day makes LocalDate.of throw, which is turned into null.
        return runCatching { LocalDate.of(year, match.groupValues[1].toInt(), match.groupValues[2].toInt()).toString() }.getOrNull()
    }
}
