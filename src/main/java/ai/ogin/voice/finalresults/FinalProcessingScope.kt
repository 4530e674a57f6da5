/*
 * Names the processing scope, which is only full audio; fromWireName accepts only the exact string
 * "full_audio" and throws otherwise.
 */
package ai.ogin.voice.finalresults

enum class FinalProcessingScope(val wireName: String) {
    FULL_AUDIO("full_audio");

    companion object {
        fun fromWireName(value: String): FinalProcessingScope = entries
            .firstOrNull { it.wireName == value }
            ?: throw IllegalArgumentException("unknown processing scope")
    }
}
