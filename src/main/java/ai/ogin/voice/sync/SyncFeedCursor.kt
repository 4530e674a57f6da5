/*
 * Pairs a validated workspace id with an opaque cursor token for one sync feed. Both construction
 * paths end in fromWire, so a cursor never exists without the UUIDv7 workspace check.
 */
package ai.ogin.voice.sync

/** 1 workspace 専用の opaque な同期 cursor。 */
class SyncFeedCursor private constructor(
    val workspaceId: String,
    val token: OpaqueSyncCursorToken,
) {
    /**
     * Only the token's wire form is exposed here.
     */
    internal fun wireToken(): String = token.wireValue()

    /** ログへ token を出さない。 */
    override fun toString(): String =
        "SyncFeedCursor(workspaceId=$workspaceId, token=<redacted>)"

    companion object {
        fun fromWire(workspaceId: String, token: String): SyncFeedCursor = SyncFeedCursor(
            workspaceId = requireFeedUuid7("sync cursor workspace", workspaceId),
            token = OpaqueSyncCursorToken.fromWire(token),
        )

        internal fun decode(value: JsonValue): SyncFeedCursor {
            val cursor = value as? JsonValue.ObjectValue
                ?: throw IllegalArgumentException("sync cursor must be an object")
            // The key sets must be equal, so an extra or missing member fails before any value is
            // read.
            require(cursor.members.keys == cursorFields) {
                "sync cursor fields are not strict"
            }
            return fromWire(
                workspaceId = cursor.feedString("workspace_id"),
                token = cursor.feedString("token"),
            )
        }
    }
}
