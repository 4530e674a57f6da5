/*
 * Validates a final-output item at construction, so no instance can exist with blank or oversized
 * text, too many evidence references, or a repeated one.
 */
package ai.ogin.voice.finalresults

import ai.ogin.voice.mobilecore.requirePortableId

/**
 * A compact final-output item. [itemId] and every evidence reference must be
 * portable identifiers, and at least one evidence reference must be present.
 */
data class EvidenceLinkedResultItem(
    val itemId: String,
    val text: String,
    val evidenceSegmentIds: List<String>
) {
    init {
        requirePortableId("result item id", itemId)
        require(text.isNotBlank() && text.length <= MAX_ITEM_CHARS)
        require(evidenceSegmentIds.isNotEmpty() && evidenceSegmentIds.size <= MAX_EVIDENCE)
        // Repeats are rejected, so ["a","a"] fails even though its size of 2 is within
        // MAX_EVIDENCE.
        require(evidenceSegmentIds.distinct().size == evidenceSegmentIds.size)
        evidenceSegmentIds.forEach { requirePortableId("evidence segment id", it) }
    }

    companion object {
        const val MAX_ITEM_CHARS = 4_096
        const val MAX_EVIDENCE = 32
    }
}
