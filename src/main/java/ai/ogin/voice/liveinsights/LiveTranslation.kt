/*
 * Binds one translated text to its evidence reference and checks on construction that both belong
 * to the same session and LIVE version.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireSessionId

data class LiveTranslation(
    val translationId: String,
    val sessionId: String,
    val sourceLiveVersion: Long,
    val source: LiveEvidenceReference,
    val targetLanguageTag: String,
    val translatedText: String,
) {
    init {
        requirePortableId("translation id", translationId)
        requireSessionId(sessionId)
        require(sourceLiveVersion > 0) { "translation LIVE version must be positive" }
        // Evidence from another session or LIVE version is rejected, so a constructed translation
        // and its source always agree.
        require(source.sessionId == sessionId) { "translation evidence belongs to another session" }
        require(source.sourceLiveVersion == sourceLiveVersion) {
            "translation evidence belongs to another LIVE version"
        }
        requireLanguageTag(targetLanguageTag)
        requireSafeText(
            "translated text",
            translatedText,
            MAX_TRANSLATED_TEXT_CHARS,
        )
    }

    companion object {
        /**
         * The translated-text limit passed to requireSafeText: 4,096 characters.
         */
        const val MAX_TRANSLATED_TEXT_CHARS = 4_096
    }
}
