package ai.ogin.voice.sync

/**
 * User-facing presentation of one sync conflict.
 */
data class SyncConflictPresentation(
    val operationId: String,
    val meetingId: String,
    val headline: String,
    val reasonLabel: String,
    val recordedAtLabel: String,
    val localLabel: String,
    val incomingLabel: String,
    val canResolve: Boolean,
    val canUseIncoming: Boolean,
    val guidance: String,
)
