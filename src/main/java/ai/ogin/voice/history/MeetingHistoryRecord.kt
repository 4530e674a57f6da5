package ai.ogin.voice.history

import ai.ogin.voice.finalresults.FinalResultStatus

/**
 * Validated snapshot for one meeting.
 *
 * Preview text and artifact references are bounded metadata; the limits are
 * enforced on construction.
 */
data class MeetingHistoryRecord(
    val sessionId: String,
    val meetingId: String,
    val title: String,
    val createdAtEpochMs: Long,
    val startedAtEpochMs: Long?,
    val durationMs: Long,
    val inputName: String?,
    val inputTransport: String?,
    val status: MeetingHistoryStatus,
    val transcriptPreview: String?,
    val transcriptLocale: String?,
    val transcriptRevisionKind: String?,
    val finalResultStatus: FinalResultStatus? = null,
    val finalTranscriptPreview: String? = null,
    val finalSummaryPreview: String? = null,
    val finalDecisionCount: Int = 0,
    val finalTodoCount: Int = 0,
    val finalRevisionSha256: String? = null,
    val finalResultSha256: String? = null,
    val sourceFingerprintSha256: String? = null,
    val artifacts: List<MeetingArtifactRef>,
    val archived: Boolean,
    val updatedAtEpochMs: Long
) {
    /**
     * Every check uses require, so a broken rule throws IllegalArgumentException and no invalid
     * record can be built; copy() runs these checks again.
     */
    init {
        // Only lowercase hex passes, so "session-" followed by 32 uppercase hex characters throws.
        require(sessionId.matches(Regex("session-[0-9a-f]{32}")))
        // UUID version 7 with RFC 4122 variant
        require(meetingId.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")))
        // A 120-character title passes, a 121-character one throws, and a whitespace-only title is
        // rejected.
        require(title.isNotBlank() && title.length <= MAX_TITLE_CHARS)
        require(createdAtEpochMs > 0)
        // A start time may be absent, but when present it must be positive, while durationMs may
        // be zero.
        require(startedAtEpochMs == null || startedAtEpochMs > 0)
        require(durationMs >= 0)
        require(inputName == null || inputName.isNotBlank() && inputName.length <= 256)
        require(inputTransport == null || inputTransport.isNotBlank() && inputTransport.length <= 64)
        require(transcriptPreview == null || transcriptPreview.isNotBlank() && transcriptPreview.length <= MAX_PREVIEW_CHARS)
        if (transcriptLocale != null) {
            // Accepts forms such as "en-US" or "fil-PH"; a bare "en" or "en_US" throws.
            require(transcriptLocale.matches(Regex("[a-z]{2,3}-[A-Z]{2}")))
        }
        // transcriptRevisionKind can only ever hold MOBILE_PREVIEW_REVISION.
        require(transcriptRevisionKind == null || transcriptRevisionKind == MOBILE_PREVIEW_REVISION)
        // Together with the next check, the preview, its locale and its revision kind must be all
        // null or all set, so a preview without a locale throws.
        require((transcriptPreview == null) == (transcriptRevisionKind == null))
        require((transcriptPreview == null) == (transcriptLocale == null))
        require(finalTranscriptPreview == null || (finalTranscriptPreview.isNotBlank() && finalTranscriptPreview.length <= MAX_FINAL_TRANSCRIPT_PREVIEW_CHARS))
        require(finalSummaryPreview == null || (finalSummaryPreview.isNotBlank() && finalSummaryPreview.length <= MAX_FINAL_SUMMARY_PREVIEW_CHARS))
        // Both counts are capped at 128 inclusive.
        require(finalDecisionCount in 0..128)
        require(finalTodoCount in 0..128)
        if (finalRevisionSha256 != null) require(finalRevisionSha256.matches(Regex("[0-9a-f]{64}")))
        if (finalResultSha256 != null) require(finalResultSha256.matches(Regex("[0-9a-f]{64}")))
        // Without a final status every final-result field must keep its empty default; with one,
        // the final transcript preview and both hashes are required, while the summary preview may
        // stay null.
        if (finalResultStatus == null) {
            require(finalTranscriptPreview == null && finalSummaryPreview == null)
            require(finalDecisionCount == 0 && finalTodoCount == 0)
            require(finalRevisionSha256 == null && finalResultSha256 == null)
        } else {
            require(finalTranscriptPreview != null)
            require(finalRevisionSha256 != null && finalResultSha256 != null)
        }
        require(artifacts.size <= MAX_ARTIFACTS)
        // Each artifact kind may appear only once, so two refs of the same kind throw even within
        // MAX_ARTIFACTS.
        require(artifacts.map { it.kind }.distinct().size == artifacts.size)
        if (sourceFingerprintSha256 != null) {
            require(sourceFingerprintSha256.matches(Regex("[0-9a-f]{64}")))
        }
        // updatedAtEpochMs is never compared with createdAtEpochMs; only positivity is enforced.
        require(updatedAtEpochMs > 0)
    }

    companion object {
        const val MAX_TITLE_CHARS: Int = 120
        const val MAX_PREVIEW_CHARS: Int = 300
        const val MAX_FINAL_TRANSCRIPT_PREVIEW_CHARS: Int = 500
        const val MAX_FINAL_SUMMARY_PREVIEW_CHARS: Int = 200
        const val MAX_ARTIFACTS: Int = 8
        const val MOBILE_PREVIEW_REVISION: String = "mobile_preview"
    }
}
