/*
 * Decides how a stop request is handled, given the capture phase and whether the worker is
 * running.
 */
package ai.ogin.voice.capture

internal object CaptureStopPolicy {
    /**
     * True when already paused, or when a running worker already has a pause requested.
     */
    fun shouldReservePausedFinalize(
        phase: CapturePhase,
        workerRunning: Boolean,
        pauseAlreadyRequested: Boolean,
    ): Boolean = phase == CapturePhase.PAUSED || (workerRunning && pauseAlreadyRequested)

    fun plan(
        phase: CapturePhase,
        workerRunning: Boolean,
    ): StopRequestPlan = when {
        // PAUSED is checked first, so a paused capture finalizes even while its worker is still
        // running.
        phase == CapturePhase.PAUSED -> StopRequestPlan.FINALIZE_PAUSED_CAPTURE
        workerRunning -> StopRequestPlan.SIGNAL_ACTIVE_CAPTURE
        else -> StopRequestPlan.IGNORE
    }
}
