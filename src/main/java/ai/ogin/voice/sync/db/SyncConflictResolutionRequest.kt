/*
 * Asks to settle one conflict and names the revision hashes the caller expects; the manual fields
 * default to null.
 */
package ai.ogin.voice.sync.db

data class SyncConflictResolutionRequest(
    val operationId: String,
    val expectedIncomingRevisionSha256: String,
    val expectedLocalRevisionSha256: String,
    val choice: SyncConflictResolutionChoice,
    val manualTitle: String? = null,
    val manualArchived: Boolean? = null,
)
