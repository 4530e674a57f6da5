/*
 * Lists the states of a meeting in the history, each tied to the wire string stored in the
 * database and catalog, and to the label that the history screens show.
 */
package ai.ogin.voice.history

enum class MeetingHistoryStatus(val wireName: String, val userLabel: String) {
    RECORDING("recording", "録音中"),
    PAUSED("paused", "一時停止中"),
    PROCESSING("processing", "処理中"),
    RECOVERY_NEEDED("recovery_needed", "復旧が必要"),
    ERROR("error", "エラー"),
    READY("ready", "録音前"),
    COMPLETE("complete", "完了");

    companion object {
        /**
         * Matching is exact and case-sensitive, and any other string throws
         * IllegalArgumentException.
         */
        fun fromWireName(value: String): MeetingHistoryStatus =
            entries.firstOrNull { it.wireName == value } ?: throw IllegalArgumentException("unknown meeting status")
    }
}
