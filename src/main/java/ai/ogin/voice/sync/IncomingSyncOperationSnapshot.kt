/*
 * Holds an incoming operation's fields, all nullable, so an absent value stays null instead of
 * being defaulted.
 */
package ai.ogin.voice.sync

data class IncomingSyncOperationSnapshot(
    val originWorkspaceId: String?,
    val entityKind: String?,
    val entityId: String?,
    val baseSyncLineageVersion: Long?,
    val resultSyncLineageVersion: Long?,
    val operationSha256: String?,
    val referencedRevisionSha256: String?,
    val tombstone: Boolean?
)
