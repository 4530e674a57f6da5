/*
 * Holds the finished display values for one meeting result: its state, title, status texts,
 * whether it can be confirmed, and the live-difference summary.
 */
package ai.ogin.voice.history

internal data class MeetingResultPresentation(
    val state: MeetingResultPresentationState,
    val title: String,
    val statusLabel: String,
    val statusDescription: String,
    val canConfirm: Boolean,
    val liveDifferenceText: String,
)
