/*
 * Names how much of the captured audio final processing covered, each level paired with a string
 * form for exchange.
 */
package ai.ogin.voice.finalresults

enum class FinalProcessingCompleteness(val wireName: String) {
    VERIFIED_FULL_AUDIO("verified_full_audio"),
    PARTIAL("partial"),
    UNVERIFIED_LEGACY("unverified_legacy");

    companion object {
        /**
         * The match is exact and case-sensitive, so "Partial" throws IllegalArgumentException.
         */
        fun fromWireName(value: String): FinalProcessingCompleteness = entries
            .firstOrNull { it.wireName == value }
            ?: throw IllegalArgumentException("unknown final processing completeness")
    }
}
