/*
 * Immutable set of optional query criteria whose defaults, null and false, leave every criterion
 * unset.
 */
package ai.ogin.voice.actions

import java.time.LocalDate

data class MeetingActionFilter(
    val status: MeetingActionStatus? = null,
    val dueFrom: LocalDate? = null,
    val dueTo: LocalDate? = null,
    val overdueOnly: Boolean = false,
    val ownerUnassignedOnly: Boolean = false,
    val staleEvidenceOnly: Boolean = false,
)
