/*
 * Maps inbox statuses to and from their stored string form.
 */
package ai.ogin.voice.sync.db

enum class SyncInboxStatus(val wireValue: String) {
    STAGED("staged"),
    APPLIED("applied"),
    CONFLICT("conflict"),
    RESOLVED("resolved"),
    QUARANTINED("quarantined"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Staged" or any unknown string throws
         * IllegalArgumentException.
         */
        fun fromWireValue(value: String): SyncInboxStatus =
            entries.singleOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unsupported sync inbox status")
    }
}
