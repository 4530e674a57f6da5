/*
 * Bundles the display strings and can-flags for a meeting detail view into one immutable value,
 * and it compares equal whenever all fields match.
 */
package ai.ogin.voice.history

data class MeetingDetailPresentation(
    val statusLabel: String,
    val finalStatusLabel: String,
    val finalDescription: String,
    val finalCounts: String,
    val transcriptStatus: String,
    val audioStatus: String,
    val canSaveTitle: Boolean,
    val canShowFinal: Boolean,
    val canShareFinal: Boolean,
    val canConfirmFinal: Boolean,
    val canShareTranscript: Boolean,
    val canShareAudio: Boolean,
    val canArchive: Boolean,
    val archiveLabel: String,
)
