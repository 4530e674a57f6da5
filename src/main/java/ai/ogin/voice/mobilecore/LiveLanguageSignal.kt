/*
 * A detected or unknown language; the constructor uses require to reject UNKNOWN with a tag and
 * DETECTED without a well-formed tag.
 */
package ai.ogin.voice.mobilecore

data class LiveLanguageSignal(
    val status: LiveLanguageStatus,
    val languageTag: String? = null,
) {
    init {
        when (status) {
            LiveLanguageStatus.UNKNOWN -> require(languageTag == null) { "unknown language must not carry a language tag" }
            LiveLanguageStatus.DETECTED -> require(languageTag.isPortableLanguageTag()) {
                "detected language requires a portable BCP-47 language tag"
            }
        }
    }

    companion object {
        /**
         * Built before LANGUAGE_TAG is initialized, which works only because the UNKNOWN branch
         * never reads the regex.
         */
        val UNKNOWN = LiveLanguageSignal(LiveLanguageStatus.UNKNOWN)

        /**
         * Lowercases before validating, so "EN-US" is stored as "en-us"; a malformed tag still
         * throws.
         */
        fun detected(languageTag: String): LiveLanguageSignal =
            LiveLanguageSignal(
                status = LiveLanguageStatus.DETECTED,
                languageTag = languageTag.lowercase(),
            )

        private fun String?.isPortableLanguageTag(): Boolean {
            return this != null &&
                length in 2..35 &&
                LANGUAGE_TAG.matches(this)
        }

        /**
         * Two or three letters, then any number of hyphenated 2-8 character alphanumeric subtags,
         * e.g. "zh-hant-tw".
         */
        private val LANGUAGE_TAG = Regex("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8})*")
    }
}
