package ai.ogin.voice.sync

/**
 * 同期対象の実体を識別する workspace・kind・id の組。
 */
data class SyncEntityIdentity(
    val workspaceId: String?,
    val entityKind: String?,
    val entityId: String?,
)
