/*
 * Lists the three display states a meeting result can take, which decide its title, texts and
 * whether it can be confirmed.
 */
package ai.ogin.voice.history

internal enum class MeetingResultPresentationState {
    READY,
    REVIEW_REQUIRED,
    PARTIAL,
}
