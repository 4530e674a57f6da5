/*
 * Lists the lifecycle states of a meeting action, each with its stored wire string and a display
 * label.
 */
package ai.ogin.voice.actions

enum class MeetingActionStatus(
    val wireName: String,
    val label: String,
) {
    DRAFT("DRAFT", "下書き"),
    CONFIRMED("CONFIRMED", "確認済み"),
    IN_PROGRESS("IN_PROGRESS", "進行中"),
    BLOCKED("BLOCKED", "保留"),
    DONE("DONE", "完了"),
    DISCARDED("DISCARDED", "破棄");

    companion object {
        /**
         * Needs an exact wireName match; singleOrNull would also return null, and so throw, if two
         * entries shared a wire string.
         */
        fun fromWireName(value: String): MeetingActionStatus =
            entries.singleOrNull { it.wireName == value }
                ?: throw IllegalArgumentException("unknown action status")
    }
}
