/*
 * Serializes dictionary entries to a versioned JSON document and parses it back, enforcing the
 * same limits in both directions: at most 1,000 entries, unique ids, and readings unique
 * regardless of case. Decoding is strict and leans on the DictionaryEntry constructor and the
 * wireName lookups to validate each value.
 */
package ai.ogin.voice.dictionary

import org.json.JSONArray
import org.json.JSONObject

object DictionaryJson {
    fun encode(entries: List<DictionaryEntry>): String {
        require(entries.size <= 1_000) { "dictionary contains too many entries" }
        require(entries.map { it.id }.toSet().size == entries.size) { "dictionary contains duplicate ids" }
        // Readings are compared after lowercase(), so "Abc" and "abc" count as duplicates and
        // fail.
        require(entries.map { it.reading.lowercase() }.toSet().size == entries.size) {
            "dictionary contains duplicate readings"
        }
        val root = JSONObject()
        root.put("schema_version", 1)
        root.put("kind", "ogin_android_dictionary")
        val values = JSONArray()
        entries.forEach { entry ->
            val value = JSONObject()
            value.put("id", entry.id)
            value.put("reading", entry.reading)
            value.put("display", entry.display)
            value.put("category", entry.category.wireName)
            value.put("memo", entry.memo)
            value.put("priority", entry.priority.wireName)
            value.put("updated_at_epoch_ms", entry.updatedAtEpochMs)
            values.put(value)
        }
        root.put("entries", values)
        return root.toString()
    }

    fun decode(encoded: String): List<DictionaryEntry> {
        val root = JSONObject(encoded)
        // Reparsing and reprinting must reproduce the input exactly, so added whitespace or other
        // formatting that toString would not emit is rejected.
        require(root.toString() == encoded) { "dictionary JSON is not canonical" }
        // The key set must equal ROOT_FIELDS exactly; a missing or extra key fails.
        require(root.keys().asSequence().toSet() == ROOT_FIELDS) { "dictionary root fields are invalid" }
        require(root.getInt("schema_version") == 1) { "dictionary schema is unsupported" }
        require(root.getString("kind") == "ogin_android_dictionary") { "dictionary kind is invalid" }
        val values = root.getJSONArray("entries")
        // Checked before any entry is built, so an oversized array fails without parsing its
        // items.
        require(values.length() <= 1_000) { "dictionary contains too many entries" }
        val entries = (0 until values.length()).map { index ->
            val value = values.getJSONObject(index)
            require(value.keys().asSequence().toSet() == ENTRY_FIELDS) {
                "dictionary entry fields are invalid"
            }
            // Construction runs DictionaryEntry's init checks, and the wireName lookups throw on
            // an unknown category or priority.
            DictionaryEntry(
                id = value.getString("id"),
                reading = value.getString("reading"),
                display = value.getString("display"),
                category = DictionaryCategory.fromWireName(value.getString("category")),
                memo = value.getString("memo"),
                priority = DictionaryPriority.fromWireName(value.getString("priority")),
                updatedAtEpochMs = value.getLong("updated_at_epoch_ms"),
            )
        }
        // Repeated here because decoded input has not passed through encode's checks.
        require(entries.map { it.id }.toSet().size == entries.size) { "dictionary contains duplicate ids" }
        require(entries.map { it.reading.lowercase() }.toSet().size == entries.size) {
            "dictionary contains duplicate readings"
        }
        return entries
    }

    private val ROOT_FIELDS = setOf("schema_version", "kind", "entries")
    private val ENTRY_FIELDS = setOf(
        "id",
        "reading",
        "display",
        "category",
        "memo",
        "priority",
        "updated_at_epoch_ms",
    )
}
