/*
 * The search text form shared by the in-memory index, the search documents and the search
 * database: NFKC, lowercase, and every run of whitespace or control characters as one space.
 */
package ai.ogin.voice.history

import java.text.Normalizer
import java.util.Locale

private val SEARCH_SEPARATORS = Regex("[\\p{Z}\\s\\p{Cc}]+")

/** Idempotent, so normalizeForSearch(normalizeForSearch(x)) == normalizeForSearch(x). */
internal fun normalizeForSearch(value: String): String {
    val folded = Normalizer.normalize(
        Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase(Locale.ROOT),
        Normalizer.Form.NFKC,
    )
    return folded.replace(SEARCH_SEPARATORS, " ").trim()
}

/** The text of a record that the list can search without the search database. */
internal fun searchableText(record: MeetingHistoryRecord): String = normalizeForSearch(
    listOfNotNull(
        record.title,
        record.transcriptPreview,
        record.finalTranscriptPreview,
        record.finalSummaryPreview,
    ).joinToString("\n"),
)
