/*
 * Lists the possible ways to handle a request to stop capture.
 */
package ai.ogin.voice.capture

internal enum class StopRequestPlan {
    SIGNAL_ACTIVE_CAPTURE,
    FINALIZE_PAUSED_CAPTURE,
    IGNORE,
}
