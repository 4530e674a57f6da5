/*
 * Names where an action came from, AI extraction or a person, with its stored wire string.
 */
package ai.ogin.voice.actions

enum class MeetingActionSource(val wireName: String) {
    AI_EXTRACTED("AI_EXTRACTED"),
    HUMAN("HUMAN");

    companion object {
        /**
         * Unknown or differently cased values throw IllegalArgumentException.
         */
        fun fromWireName(value: String): MeetingActionSource =
            entries.singleOrNull { it.wireName == value }
                ?: throw IllegalArgumentException("unknown action source")
    }
}
