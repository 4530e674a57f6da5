/*
 * Maps each action priority to the string stored in the ledger and a display label.
 */
package ai.ogin.voice.actions

enum class MeetingActionPriority(
    val wireName: String,
    val label: String,
) {
    LOW("LOW", "低"),
    NORMAL("NORMAL", "通常"),
    HIGH("HIGH", "高"),
    URGENT("URGENT", "緊急");

    companion object {
        /**
         * Needs an exact, case-sensitive wireName match; any other string throws.
         */
        fun fromWireName(value: String): MeetingActionPriority =
            entries.singleOrNull { it.wireName == value }
                ?: throw IllegalArgumentException("unknown action priority")
    }
}
