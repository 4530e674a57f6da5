/*
 * One listed action with the flags MeetingActionPolicy.list derives for the current result and
 * date: evidence no longer matching the result, a due date already past, and no owner set.
 */
package ai.ogin.voice.actions

data class MeetingActionView(
    val action: MeetingAction,
    val staleEvidence: Boolean,
    val overdue: Boolean,
    val ownerUnassigned: Boolean,
)
