/*
 * Defines an insight tied to one session and one LIVE version, and checks on construction that all
 * of its evidence agrees with both.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireSessionId

/**
 * Evidence-backed material produced from one exact assistant LIVE version.
 *
 * Owner and due date are optional; for action insights their absence is reported through
 * [ownerNeedsReview] and [dueDateNeedsReview].
 */
data class LiveInsight(
    val insightId: String,
    val sessionId: String,
    val sourceLiveVersion: Long,
    val type: LiveInsightType,
    val text: String,
    val evidence: List<LiveEvidenceReference>,
    val owner: String? = null,
    val dueDate: String? = null,
) {
    init {
        requirePortableId("insight id", insightId)
        requireSessionId(sessionId)
        require(sourceLiveVersion > 0L) { "insight LIVE version must be positive" }
        requireSafeText("insight text", text, MAX_INSIGHT_TEXT_CHARS)
        // Allows 1 to 8 references inclusive; an empty list is rejected.
        require(evidence.isNotEmpty() && evidence.size <= MAX_EVIDENCE_REFERENCES) {
            "insight evidence must be present and bounded"
        }
        // Duplicates are keyed on segment id and revision only, so two quotes from (s1, 1) are
        // rejected, while (s1, 1) and (s1, 2) are both accepted.
        val refs = evidence.map { it.sourceSegmentId to it.sourceSegmentRevision }
        require(refs.distinct().size == refs.size) { "insight evidence contains duplicate source revisions" }
        // Every reference must carry this insight's session and LIVE version, so one insight
        // cannot combine evidence from different versions.
        evidence.forEach { reference ->
            require(reference.sessionId == sessionId) { "insight evidence belongs to another session" }
            require(reference.sourceLiveVersion == sourceLiveVersion) {
                "insight evidence belongs to another LIVE version"
            }
        }
        owner?.let { requireSafeText("action owner", it, MAX_OWNER_CHARS) }
        dueDate?.let(::requireIsoDate)
        // Owner and due date are validated first and then rejected for non-action types, so a
        // non-action insight always has both null and both review flags false.
        if (type != LiveInsightType.ACTION) {
            require(owner == null && dueDate == null) { "only action insights can carry owner or due date" }
        }
    }

    /**
     * Computed on each read rather than stored, so a copy() that fills in the owner or due date
     * also clears the matching flag.
     */
    val ownerNeedsReview: Boolean get() = type == LiveInsightType.ACTION && owner == null
    val dueDateNeedsReview: Boolean get() = type == LiveInsightType.ACTION && dueDate == null

    companion object {
        const val MAX_EVIDENCE_REFERENCES = 8
        const val MAX_INSIGHT_TEXT_CHARS = 4_096
        const val MAX_OWNER_CHARS = 256
    }
}
