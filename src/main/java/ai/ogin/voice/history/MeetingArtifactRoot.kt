/*
 * Lists the storage roots that artifact paths are relative to, each with a wire string.
 */
package ai.ogin.voice.history

enum class MeetingArtifactRoot(val wireName: String) {
    CAPTURE_SESSION("capture_session"),
    HANDOFF("handoff");

    companion object {
        /**
         * Unknown strings throw IllegalArgumentException.
         */
        fun fromWireName(value: String): MeetingArtifactRoot =
            entries.firstOrNull { it.wireName == value } ?: throw IllegalArgumentException("unknown artifact root")
    }

}
