/*
 * Every field is nullable, so an identity check can report missing values.
 */
package ai.ogin.voice.sync

data class VerifiedIncomingRevision(
    val workspaceId: String?,
    val entityKind: String?,
    val entityId: String?,
    val baseRevisionSha256: String?,
    val contentSha256: String?,
)
