/*
 * Holds the Android-free logic behind the dictionary screen. `present` filters entries by a
 * normalized substring search over several fields and chooses the count and empty-state texts.
 * `buildEntry` creates a validated entry, keeping the id when an entry is edited.
 */
package ai.ogin.voice.dictionary

import java.text.Normalizer
import java.util.Locale

object DictionaryActivityModel {
    fun present(
        entries: List<DictionaryEntry>,
        rawQuery: String
    ): DictionaryListPresentation {
        // The query and every searched field go through the same normalization, so matching is a
        // case-insensitive substring test.
        val query = normalizeQuery(rawQuery)
        // A blank query keeps every entry.
        val visible = entries.filter { entry ->
            query.isBlank() || searchableValues(entry).any {
                normalizeQuery(it).contains(query)
            }
        }
        return DictionaryListPresentation(
            visibleEntries = visible,
            countLabel = if (query.isBlank()) {
                "全${entries.size}件"
            } else {
                "${visible.size}件 / 全${entries.size}件"
            },
            emptyMessage = when {
                query.isBlank() -> "登録した用語はまだありません。\n新規登録から追加できます。"
                else -> "一致する用語はありません。"
            }
        )
    }

    fun buildEntry(
        existingId: String?,
        reading: String,
        display: String,
        category: DictionaryCategory,
        memo: String,
        priority: DictionaryPriority,
        nowEpochMs: Long = System.currentTimeMillis()
    ): DictionaryEntry {
        // The timestamp defaults to the current time; passing `nowEpochMs` explicitly makes the
        // result repeatable.
        val fresh = DictionaryEntry.create(
            reading = reading,
            display = display,
            category = category,
            memo = memo,
            priority = priority,
            nowEpochMs = nowEpochMs
        )
        // Editing keeps the original id; everything else comes from the new input.
        return existingId?.let { fresh.copy(id = it) } ?: fresh
    }

    /**
     * Category and priority labels and the memo are searchable as well as the reading and display
     * text.
     */
    private fun searchableValues(entry: DictionaryEntry): List<String> = listOf(
        entry.reading,
        entry.display,
        entry.category.label,
        entry.memo,
        entry.priority.label
    )

    /**
     * Trims, applies NFC so composed and decomposed forms compare equal, and lowercases with
     * `Locale.ROOT` to avoid locale-specific case rules.
     */
    private fun normalizeQuery(value: String): String = Normalizer
        .normalize(value.trim(), Normalizer.Form.NFC)
        .lowercase(Locale.ROOT)
}
