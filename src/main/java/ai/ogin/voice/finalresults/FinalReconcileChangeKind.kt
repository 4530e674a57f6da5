/*
 * Gives each reconcile change kind a lowercase name used on the wire.
 */
package ai.ogin.voice.finalresults

enum class FinalReconcileChangeKind(val wireName: String) {
    UNCHANGED("unchanged"),
    CHANGED("changed"),
    ADDED("added"),
    REMOVED("removed");

    companion object {
        /**
         * Matching is exact and case-sensitive; an unknown name such as "Added" throws instead of
         * returning null.
         */
        fun fromWireName(value: String): FinalReconcileChangeKind {
            return entries.firstOrNull { it.wireName == value }
                ?: throw IllegalArgumentException("unknown reconcile change kind")
        }
    }
}
