/*
 * Carries one provider delivery of translations and insights for a session, tagged with the LIVE
 * version it was built from and the assistant version it builds on. The init block validates every
 * field at construction, so any existing instance already meets these limits.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireSessionId

data class LiveAssistantProviderBatch(
    val sessionId: String,
    val sourceLiveVersion: Long,
    val baseAssistantVersion: Long,
    val connectionAttemptId: String,
    val status: LiveTranslationStatus,
    val translations: List<LiveTranslation>,
    val insights: List<LiveInsight> = emptyList()
) {
    /**
     * A violation throws IllegalArgumentException. The batch is rejected for a non-positive source
     * version, a negative base version, a status outside LIVE, RETRYING and DEGRADED, more than
     * 128 translations or more than 64 insights. A base version of zero is allowed.
     */
    init {
        requireSessionId(sessionId)
        require(sourceLiveVersion > 0L) { "provider batch LIVE version must be positive" }
        require(baseAssistantVersion >= 0L) { "provider batch base version cannot be negative" }
        requirePortableId("connection attempt id", connectionAttemptId)
        require(status in PROVIDER_BATCH_STATUSES) { "provider batch status is not applicable" }
        require(translations.size <= 128)
        require(insights.size <= 64)
    }

    companion object {
        private val PROVIDER_BATCH_STATUSES: Set<LiveTranslationStatus> = setOf(
            LiveTranslationStatus.LIVE,
            LiveTranslationStatus.RETRYING,
            LiveTranslationStatus.DEGRADED
        )
    }
}
