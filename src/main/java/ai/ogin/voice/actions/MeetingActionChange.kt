/*
 * Holds new values for six MeetingAction fields and runs no validation of its own.
 */
package ai.ogin.voice.actions

data class MeetingActionChange(
    val title: String,
    val description: String,
    val owner: String?,
    val dueDate: String?,
    val status: MeetingActionStatus,
    val priority: MeetingActionPriority,
)
