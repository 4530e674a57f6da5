/*
 * Filters history records by a free-text query, hiding archived ones unless requested, and returns
 * them newest first. A per-code-point index narrows the candidates before each term is checked as
 * an exact substring.
 */
package ai.ogin.voice.history

object MeetingHistoryIndex {
  const val MAX_QUERY_CHARS = 128
  private const val MAX_INDEX_KEYS = 4_096

  fun search(
    records: List<MeetingHistoryRecord>,
    query: String,
    includeArchived: Boolean = false,
  ): List<MeetingHistoryRecord> {
    // The query is cut before normalizing, and empty or repeated terms are dropped.
    val terms = normalizeForSearch(query.take(MAX_QUERY_CHARS))
      .split(' ')
      .filter { it.isNotBlank() }
      .distinct()
    val visible = records.filter { includeArchived || !it.archived }
    val keyToRecords = LinkedHashMap<Int, MutableSet<String>>()
    var indexTruncated = false
    visible.forEach { record ->
      searchableText(record).codePoints().distinct().forEach { key ->
        if (keyToRecords.size >= MAX_INDEX_KEYS && key !in keyToRecords) {
          indexTruncated = true
        } else {
          keyToRecords.getOrPut(key) { linkedSetOf() }.add(record.sessionId)
        }
      }
    }
    // null disables the prefilter, so an empty query or an incomplete index scans every visible
    // record.
    val initialCandidates = if (terms.isEmpty() || indexTruncated) {
      null
    } else {
      // For example, the terms ab and cd keep only records whose text holds both a and c.
      terms
        .mapNotNull { term -> term.codePoints().findFirst().orElse(-1).takeIf { it >= 0 } }
        .map { key -> keyToRecords[key].orEmpty() }
        .reduceOrNull { left, right -> left.intersect(right).toMutableSet() }
        .orEmpty()
    }
    return visible.asSequence()
      .filter { record -> initialCandidates == null || record.sessionId in initialCandidates }
      .filter { record ->
        val text = searchableText(record)
        // With no terms, every visible record passes.
        terms.all { term -> text.contains(term) }
      }
      .sortedWith(
        compareByDescending<MeetingHistoryRecord> { it.startedAtEpochMs ?: it.createdAtEpochMs }
          .thenByDescending { it.createdAtEpochMs },
      )
      .toList()
  }
}
