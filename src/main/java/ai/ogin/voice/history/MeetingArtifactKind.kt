/*
 * Lists the kinds of stored meeting artifacts, each tied to a fixed wire string.
 */
package ai.ogin.voice.history

enum class MeetingArtifactKind(val wireName: String) {
    ORIGINAL_AUDIO("original_audio"),
    MOBILE_PREVIEW("mobile_preview"),
    FINAL_RESULT("final_result"),
    AUDIO_HANDOFF("audio_handoff");

    companion object {
        /**
         * Matching is exact and case-sensitive, and any other string throws
         * IllegalArgumentException.
         */
        fun fromWireName(value: String): MeetingArtifactKind =
            entries.firstOrNull { it.wireName == value } ?: throw IllegalArgumentException("unknown artifact kind")
    }
}
