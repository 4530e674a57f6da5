/*
 * Maps sync conflict reasons to the strings used on the wire, and parses those strings back into
 * reasons.
 */
package ai.ogin.voice.sync.db

internal enum class SyncInboxConflictReason(
    val wireValue: String,
) {
    MEETING_NOT_FOUND("meeting_not_found"),
    BASE_VERSION_MISMATCH("base_version_mismatch"),
    PROJECTION_MISMATCH("projection_mismatch"),
    IMMUTABLE_IDENTITY_MISMATCH("immutable_identity_mismatch"),
    ACTIVE_MEETING_ARCHIVE_FORBIDDEN("active_meeting_archive_forbidden"),
    ;

    companion object {
        /**
         * Matches wireValue exactly and is case-sensitive; an unknown string throws
         * IllegalArgumentException without echoing the value.
         */
        fun fromWireValue(value: String): SyncInboxConflictReason = entries.singleOrNull { reason ->
            reason.wireValue == value
        } ?: throw IllegalArgumentException("unsupported sync conflict reason")
    }
}
