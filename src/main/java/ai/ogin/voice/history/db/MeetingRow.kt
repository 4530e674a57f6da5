/*
 * Holds one meeting's indexed history metadata as an immutable row whose init block throws
 * IllegalArgumentException, via require, on any out-of-range or inconsistent combination. Once
 * constructed, a MeetingRow has passed every check. The checks cover id formats, text length
 * bounds, wire names, the grouping of the transcript-preview and final-result fields, and finally
 * a recomputed revision hash. Because this is a data class, copy runs the same checks.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.finalresults.FinalResultStatus
import ai.ogin.voice.history.MeetingHistoryStatus
import kotlin.text.Regex

/**
 * The metadata indexed per meeting. Every field has a defined bound, checked
 * when the row is constructed.
 */
data class MeetingRow(
    val sessionId: String,
    val meetingId: String,
    val workspaceId: String,
    val originDeviceId: String,
    val title: String,
    val createdAtEpochMs: Long,
    val startedAtEpochMs: Long?,
    val durationMs: Long,
    val inputName: String?,
    val inputTransport: String?,
    val statusWireName: String,
    val transcriptPreview: String?,
    val transcriptLocale: String?,
    val transcriptRevisionKind: String?,
    val finalResultStatusWireName: String?,
    val finalTranscriptPreview: String?,
    val finalSummaryPreview: String?,
    val finalDecisionCount: Int,
    val finalTodoCount: Int,
    val finalRevisionSha256: String?,
    val finalResultSha256: String?,
    val sourceFingerprintSha256: String?,
    val archived: Boolean,
    val metadataVersion: Long,
    val metadataRevisionSha256: String,
    val updatedAtEpochMs: Long
) {
    init {
        // The whole string must match: the literal prefix session- followed by exactly 32
        // lowercase hex digits, so uppercase hex or surrounding spaces fail.
        require(sessionId.matches(SESSION_ID_PATTERN))
        require(meetingId.matches(MEETING_ID_PATTERN))
        // Workspace and origin device ids reuse the meeting id pattern. All three must be
        // lowercase UUID text with version digit 7 and variant digit 8, 9, a or b.
        require(workspaceId.matches(MEETING_ID_PATTERN))
        require(originDeviceId.matches(MEETING_ID_PATTERN))
        require(title.isNotBlank() && title.length <= 120)
        require(createdAtEpochMs > 0)
        require(startedAtEpochMs == null || startedAtEpochMs > 0)
        require(durationMs >= 0)
        require(inputName == null || (inputName.isNotBlank() && inputName.length <= MAX_INPUT_NAME_CHARS))
        require(
            inputTransport == null ||
                (inputTransport.isNotBlank() && inputTransport.length <= MAX_INPUT_TRANSPORT_CHARS)
        )
        // The returned status is discarded, so this line matters only for how fromWireName handles
        // the name.
        MeetingHistoryStatus.fromWireName(statusWireName)
        require(transcriptPreview == null || (transcriptPreview.isNotBlank() && transcriptPreview.length <= 300))
        require(transcriptLocale == null || transcriptLocale.matches(LOCALE_PATTERN))
        // For example, preview "Hello" with locale "en-US" and kind "mobile_preview" passes. The
        // same preview with a null locale fails the pairing checks below, and locale "en-us" fails
        // the pattern.
        require(transcriptRevisionKind == null || transcriptRevisionKind == "mobile_preview")
        // A preview, its revision kind and its locale are present together or not at all.
        require((transcriptPreview == null) == (transcriptRevisionKind == null))
        require((transcriptPreview == null) == (transcriptLocale == null))
        // let skips the lookup when the final status is null, which is how a row marks that it has
        // no final result.
        finalResultStatusWireName?.let(FinalResultStatus::fromWireName)
        require(finalTranscriptPreview == null || (finalTranscriptPreview.isNotBlank() && finalTranscriptPreview.length <= 500))
        require(finalSummaryPreview == null || (finalSummaryPreview.isNotBlank() && finalSummaryPreview.length <= 200))
        require(finalDecisionCount in 0..MAX_FINAL_ITEM_COUNT)
        require(finalTodoCount in 0..MAX_FINAL_ITEM_COUNT)
        require(finalRevisionSha256 == null || finalRevisionSha256.matches(SHA256_PATTERN))
        require(finalResultSha256 == null || finalResultSha256.matches(SHA256_PATTERN))
        if (finalResultStatusWireName == null) {
            // A row without a final result must not carry final metadata.
            require(finalTranscriptPreview == null && finalSummaryPreview == null)
            require(finalDecisionCount == 0 && finalTodoCount == 0)
            require(finalRevisionSha256 == null && finalResultSha256 == null)
        } else {
            // With a final result, the transcript preview and both hashes are required, while the
            // summary preview stays optional and each count may be anywhere from 0 to 128.
            require(finalTranscriptPreview != null)
            require(finalRevisionSha256 != null && finalResultSha256 != null)
        }
        require(sourceFingerprintSha256 == null || sourceFingerprintSha256.matches(SHA256_PATTERN))
        require(metadataVersion >= 0)
        // Only the ids, title, archived and metadataVersion feed the hash recomputed below. A copy
        // with a new title or archived flag therefore needs a fresh hash, while changes to
        // previews, status or counts do not.
        require(metadataRevisionSha256.matches(SHA256_PATTERN))
        // The stored revision hash must match the hash of the row's own editable metadata.
        require(
            metadataRevisionSha256 == MeetingMetadataRevision.sha256(
                workspaceId = workspaceId,
                originDeviceId = originDeviceId,
                sessionId = sessionId,
                meetingId = meetingId,
                title = title,
                archived = archived,
                metadataVersion = metadataVersion
            )
        ) {
            "metadata revision hash does not match the editable metadata"
        }
        require(updatedAtEpochMs > 0)
    }

    companion object {
        const val MAX_INPUT_NAME_CHARS = 256
        const val MAX_INPUT_TRANSPORT_CHARS = 64
        const val MAX_FINAL_ITEM_COUNT = 128
        internal val SESSION_ID_PATTERN = Regex("session-[0-9a-f]{32}")
        internal val MEETING_ID_PATTERN = Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
        internal val LOCALE_PATTERN = Regex("[a-z]{2,3}-[A-Z]{2}")
        internal val SHA256_PATTERN = Regex("[0-9a-f]{64}")
    }
}
