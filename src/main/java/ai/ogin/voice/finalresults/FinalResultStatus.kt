/*
 * Lists the states of a stored final result, each tied to the wire string that FinalProcessingState
 * uses for the same state.
 */
package ai.ogin.voice.finalresults

enum class FinalResultStatus(val wireName: String) {
    READY(FinalProcessingState.READY.wireName),
    REVIEW_REQUIRED(FinalProcessingState.REVIEW_REQUIRED.wireName);

    companion object {
        /**
         * Matching is exact and case-sensitive, and any other string throws
         * IllegalArgumentException.
         */
        fun fromWireName(value: String): FinalResultStatus =
            entries.firstOrNull { it.wireName == value } ?: throw IllegalArgumentException("unknown final result status")
    }
}
