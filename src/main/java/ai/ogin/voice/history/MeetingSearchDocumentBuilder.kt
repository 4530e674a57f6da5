/*
 * Joins a record's title, three text forms of its start date and the given transcript parts into
 * one normalized, size-capped search document.
 */
package ai.ogin.voice.history

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object MeetingSearchDocumentBuilder {
    fun build(
        record: MeetingHistoryRecord,
        fullTextParts: List<String>,
    ): MeetingSearchDocument {
        // Records without a start time fall back to their creation time.
        val startMillis = record.startedAtEpochMs ?: record.createdAtEpochMs
        val date = Date(startMillis)
        // SimpleDateFormat uses the JVM default time zone, so the date terms follow the device
        // zone. The first two forms pad month and day with zeros; the Japanese form does not.
        val spotlightDateTerms = listOf(
            SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(date),
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date),
            SimpleDateFormat("yyyy年M月d日", Locale.JAPAN).format(date),
        )
        val source = buildList {
            add(record.title)
            addAll(spotlightDateTerms)
            addAll(fullTextParts)
        }.joinToString("\n")
        // Truncating to the cap could cut a surrogate pair in half, so a trailing high surrogate
        // is dropped. For example, a 320,000-char slice that ends on the first half of an emoji
        // keeps 319,999 chars.
        val normalized = normalizeForSearch(source).take(MeetingSearchDocument.MAX_SEARCHABLE_CHARS)
            .let { if (it.lastOrNull()?.isHighSurrogate() == true) it.dropLast(1) else it }
        return MeetingSearchDocument(
            sessionId = record.sessionId,
            meetingId = record.meetingId,
            sourceFingerprintSha256 = requireNotNull(record.sourceFingerprintSha256),
            searchableText = normalized,
            updatedAtEpochMs = record.updatedAtEpochMs,
        )
    }
}
