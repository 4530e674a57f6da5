package ai.ogin.voice.dictionary

/**
 * Bundles the entries to show with their count text and an empty-list message.
 */
data class DictionaryListPresentation(
    val visibleEntries: List<DictionaryEntry>,
    val countLabel: String,
    val emptyMessage: String,
)
