/*
 * Holds one dictionary word whose init block checks every field, so entries built by create and
 * entries rebuilt from JSON pass the same rules.
 */
package ai.ogin.voice.dictionary

import java.util.UUID

data class DictionaryEntry(
    val id: String,
    val reading: String,
    val display: String,
    val category: DictionaryCategory,
    val memo: String,
    val priority: DictionaryPriority,
    val updatedAtEpochMs: Long,
) {
    init {
        // Parsing then reprinting lets only the exact lowercase form pass, and an unparsable id
        // throws from fromString.
        require(UUID.fromString(id).toString() == id) { "dictionary id must be a lowercase UUID" }
        requireBoundedText(reading, "reading", 1, 80)
        requireBoundedText(display, "display", 1, 120)
        requireBoundedText(memo, "memo", 0, 500)
        // Zero is allowed; only negative times are rejected.
        require(updatedAtEpochMs >= 0L) { "updated time must be non-negative" }
    }

    companion object {
        /**
         * Passes the three texts through normalize before init checks them, and assigns a fresh
         * random UUID so callers never supply an id.
         */
        fun create(
            reading: String,
            display: String,
            category: DictionaryCategory,
            memo: String,
            priority: DictionaryPriority,
            nowEpochMs: Long = System.currentTimeMillis(),
        ): DictionaryEntry = DictionaryEntry(
            id = UUID.randomUUID().toString(),
            reading = normalize(reading),
            display = normalize(display),
            category = category,
            memo = normalize(memo),
            priority = priority,
            updatedAtEpochMs = nowEpochMs,
        )
    }
}
