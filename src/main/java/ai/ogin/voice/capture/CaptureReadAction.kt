/*
 * Outcomes of one capture read that tell the loop to keep, retry, finish or fail.
 */
package ai.ogin.voice.capture

internal enum class CaptureReadAction {
    ACCEPT,
    RETRY_NO_DATA,
    FINISH_REQUESTED,
    FAIL,
}
