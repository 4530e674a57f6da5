/*
 * Maps the ways a conflict can be settled to stable wire strings.
 */
package ai.ogin.voice.sync.db

enum class SyncConflictResolutionChoice(
    val wireValue: String,
) {
    KEEP_LOCAL("keep_local"),
    USE_INCOMING("use_incoming"),
    MANUAL("manual"),
    ;

    companion object {
        fun fromWireValue(value: String): SyncConflictResolutionChoice {
            // The match on wireValue is exact and case-sensitive, and any other string throws
            // IllegalArgumentException.
            return entries.singleOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unsupported sync conflict resolution choice")
        }
    }
}
