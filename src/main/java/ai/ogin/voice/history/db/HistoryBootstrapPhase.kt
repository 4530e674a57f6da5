/*
 * Lists the bootstrap phases and the string stored for each in bootstrap state rows.
 */
package ai.ogin.voice.history.db

internal enum class HistoryBootstrapPhase(val wireName: String) {
    NOT_STARTED("not_started"),
    IMPORTING("importing"),
    COMPLETE("complete"),
    FAILED("failed"),
    ;

    companion object {
        /**
         * Unknown strings throw IllegalArgumentException.
         */
        fun fromWireName(value: String): HistoryBootstrapPhase =
            entries.firstOrNull { it.wireName == value }
                ?: throw IllegalArgumentException("unknown history bootstrap phase")
    }
}
