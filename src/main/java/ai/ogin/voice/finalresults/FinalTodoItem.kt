/*
 * Holds one action item of a final result, checked at construction: bounded text and owner, an
 * optional date, and 1 to 32 distinct evidence segment ids.
 */
package ai.ogin.voice.finalresults

import ai.ogin.voice.mobilecore.requirePortableId
import java.time.LocalDate

data class FinalTodoItem(
    val todoId: String,
    val text: String,
    val owner: String,
    val dueDate: String?,
    val evidenceSegmentIds: List<String>
) {
    init {
        requirePortableId("todo id", todoId)
        require(text.isNotBlank() && text.length <= 4096)
        require(owner.isNotBlank() && owner.length <= 256)
        // Parse-then-print must reproduce the input, so only LocalDate's canonical form passes.
        dueDate?.let { require(LocalDate.parse(it).toString() == it) }
        require(evidenceSegmentIds.isNotEmpty() && evidenceSegmentIds.size <= 32)
        require(evidenceSegmentIds.distinct().size == evidenceSegmentIds.size)
        evidenceSegmentIds.forEach { requirePortableId("evidence segment id", it) }
    }
}
