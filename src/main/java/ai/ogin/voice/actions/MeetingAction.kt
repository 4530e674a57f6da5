/*
 * Holds one meeting action item and checks every field on construction, so an existing instance
 * has already passed the identifier, hash, text length, date, evidence and status rules. Any
 * broken rule makes construction throw rather than return an object.
 */
package ai.ogin.voice.actions

import ai.ogin.voice.mobilecore.requireSha256
import ai.ogin.voice.sync.requireCanonicalUuid7
import java.time.LocalDate

data class MeetingAction(
    val actionId: String,
    val meetingId: String,
    val revisionSha256: String,
    val title: String,
    val description: String,
    val owner: String?,
    val dueDate: String?,
    val status: MeetingActionStatus,
    val priority: MeetingActionPriority,
    val source: MeetingActionSource,
    val sourceKey: String? = null,
    val suggestedOwnerText: String? = null,
    val suggestedDueText: String? = null,
    val evidence: List<MeetingActionEvidence>,
    val recordVersion: Int,
    val createdBy: String,
    val confirmedBy: String? = null,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
) {
    init {
        requireCanonicalUuid7("action id", actionId)
        requireCanonicalUuid7("action meeting id", meetingId)
        requireSha256("action revision sha256", revisionSha256)
        requireSafeText(title, 1, 500, "action title")
        requireSafeText(description, 0, 4000, "action description")
        owner?.let { requireSafeText(it, 1, 256, "action owner") }
        // Due date must be an ISO local date in canonical form.
        dueDate?.let { require(LocalDate.parse(it).toString() == it) }
        // Only AI-extracted actions carry a source key.
        require((source == MeetingActionSource.AI_EXTRACTED) == (sourceKey != null))
        sourceKey?.let { requireSha256("action source key", it) }
        suggestedOwnerText?.let { requireSafeText(it, 1, 256, "suggested owner") }
        suggestedDueText?.let { requireSafeText(it, 1, 256, "suggested due date") }
        // Evidence is required, with between 1 and 32 entries inclusive.
        require(evidence.isNotEmpty() && evidence.size <= 32)
        // Each evidence entry must cite a different segment. Two entries with the same segmentId
        // make the distinct count smaller than the size, so the check fails.
        require(evidence.map { it.segmentId }.distinct().size == evidence.size)
        // Record versions start at 1.
        require(recordVersion >= 1)
        requireCanonicalUuid7("action creator", createdBy)
        confirmedBy?.let { requireCanonicalUuid7("action confirmer", it) }
        // A draft action cannot have been confirmed.
        require(status != MeetingActionStatus.DRAFT || confirmedBy == null)
        // Timestamps must be positive, and the update time may equal the creation time but never
        // precede it.
        require(createdAtEpochMs > 0L && updatedAtEpochMs >= createdAtEpochMs)
    }
}
