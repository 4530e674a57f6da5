/*
 * Per-meeting audio sync choices, each paired with the string that is stored.
 */
package ai.ogin.voice.product

enum class AndroidMeetingAudioSyncChoice(val wireName: String) {
    TEXT_HISTORY_ONLY("text_history_only"),
    AUDIO_EXPLICIT_OPT_IN("audio_explicit_opt_in");

    companion object {
        /**
         * A null or unknown string falls back to TEXT_HISTORY_ONLY.
         */
        fun fromWireName(value: String?): AndroidMeetingAudioSyncChoice =
            entries.firstOrNull { choice -> choice.wireName == value }
                ?: TEXT_HISTORY_ONLY
    }
}
