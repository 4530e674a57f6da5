/*
 * Rejection reasons that a LiveTranscriptApplyResult can carry.
 */
package ai.ogin.voice.mobilecore

public enum class LiveTranscriptRejection {
    DUPLICATE_EVENT,
    CONFLICTING_REPLAY,
    OUT_OF_ORDER_CURSOR,
    OUT_OF_ORDER_REVISION,
    STABLE_ROLLBACK,
    STOPPED,
}
