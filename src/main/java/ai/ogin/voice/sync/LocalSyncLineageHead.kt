/*
 * Holds a sync lineage version and a revision SHA-256, either of which may be null.
 */
package ai.ogin.voice.sync

data class LocalSyncLineageHead(
    val syncLineageVersion: Long?,
    val revisionSha256: String?,
)
