/*
 * Holds display strings for one insight, with evidence already converted and optional owner and
 * due labels.
 */
package ai.ogin.voice.liveinsights

data class LiveInsightPresentation(
    val insightId: String,
    val typeLabel: String,
    val text: String,
    val evidence: List<LiveEvidencePresentation>,
    val ownerLabel: String?,
    val dueDateLabel: String?,
)
