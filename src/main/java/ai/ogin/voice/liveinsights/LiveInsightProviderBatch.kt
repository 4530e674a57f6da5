/*
 * Holds one provider run's insights for a session and validates every field on construction, so a
 * batch that breaks these rules cannot be created.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireSessionId

data class LiveInsightProviderBatch(
    val sessionId: String,
    val sourceLiveVersion: Long,
    val baseInsightLaneVersion: Long,
    val providerRunId: String,
    val status: LiveInsightStatus,
    val insights: List<LiveInsight>,
) {
    init {
        requireSessionId(sessionId)
        require(sourceLiveVersion > 0) { "insight batch LIVE version must be positive" }
        // A base version of zero is allowed, unlike the LIVE version.
        require(baseInsightLaneVersion >= 0) { "insight batch base version cannot be negative" }
        requirePortableId("insight provider run id", providerRunId)
        // Only LIVE and DEGRADED are accepted; any other status throws IllegalArgumentException.
        require(status in setOf(LiveInsightStatus.LIVE, LiveInsightStatus.DEGRADED)) {
            "insight batch status is not applicable"
        }
        require(insights.size <= 64)
    }
}
