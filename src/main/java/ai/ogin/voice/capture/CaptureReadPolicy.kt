/*
 * Maps an audio read result or exception to the action the capture loop takes next.
 */
package ai.ogin.voice.capture

internal object CaptureReadPolicy {
    const val WOULD_BLOCK = -4

    fun classify(result: Int, endRequested: Boolean): CaptureReadAction = when {
        result > 0 -> CaptureReadAction.ACCEPT
        // A pending end request outranks any non-positive result, so zero, WOULD_BLOCK or an error
        // code finish rather than retry or fail.
        endRequested -> CaptureReadAction.FINISH_REQUESTED
        result == 0 || result == WOULD_BLOCK -> CaptureReadAction.RETRY_NO_DATA
        else -> CaptureReadAction.FAIL
    }

    fun onException(endRequested: Boolean): CaptureReadAction = if (endRequested) {
        CaptureReadAction.FINISH_REQUESTED
    } else {
        CaptureReadAction.FAIL
    }
}
