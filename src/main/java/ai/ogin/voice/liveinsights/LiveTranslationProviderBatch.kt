/*
 * Carries one connection attempt's translations for a session and is checked on construction
 * against the LIVE version, base version and status rules.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireSessionId

data class LiveTranslationProviderBatch(
    val sessionId: String,
    val sourceLiveVersion: Long,
    val baseTranslationLaneVersion: Long,
    val connectionAttemptId: String,
    val status: LiveTranslationStatus,
    val translations: List<LiveTranslation>,
) {
    init {
        requireSessionId(sessionId)
        require(sourceLiveVersion > 0) { "translation batch LIVE version must be positive" }
        require(baseTranslationLaneVersion >= 0) {
            "translation batch base version cannot be negative"
        }
        requirePortableId("translation connection attempt id", connectionAttemptId)
        // Besides LIVE and DEGRADED, translation batches also accept RETRYING, which insight
        // batches do not have.
        require(status in setOf(
            LiveTranslationStatus.LIVE,
            LiveTranslationStatus.RETRYING,
            LiveTranslationStatus.DEGRADED,
        )) { "translation batch status is not applicable" }
        // More than 128 translations throws IllegalArgumentException, twice the 64-insight cap on
        // insight batches.
        require(translations.size <= 128)
    }
}
