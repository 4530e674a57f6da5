/*
 * Decides what the meeting screen shows from the capture phase: whether a home request shows the
 * BEFORE stage, whether capture keeps running behind home, whether live actions appear, and which
 * meeting id opens detail.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.CapturePhase

object ProductNavigationPolicy {
    fun displayedStage(
        phase: CapturePhase,
        presentedStage: MeetingUiStage,
        homeRequested: Boolean,
    ): MeetingUiStage {
        // Home wins only for the phases listed below; for any other phase the presented stage
        // stays.
        if (homeRequested && canShowHomeWithoutStopping(phase)) return MeetingUiStage.BEFORE
        return presentedStage
    }

    fun canShowHomeWithoutStopping(phase: CapturePhase): Boolean =
        phase in setOf(
            CapturePhase.IDLE,
            CapturePhase.COMPLETE,
            CapturePhase.PREPARING,
            CapturePhase.RECORDING,
            CapturePhase.PAUSED,
        )

    fun activeCaptureContinuesBehindHome(
        phase: CapturePhase,
        homeRequested: Boolean,
    ): Boolean = homeRequested && phase in setOf(
        CapturePhase.PREPARING,
        CapturePhase.RECORDING,
        CapturePhase.PAUSED,
    )

    fun showLiveActions(
        phase: CapturePhase,
        displayedStage: MeetingUiStage,
    ): Boolean = displayedStage == MeetingUiStage.DURING &&
        phase in setOf(CapturePhase.RECORDING, CapturePhase.PAUSED)

    /**
     * Yields an id only when capture is COMPLETE and the id is non-blank.
     */
    fun detailMeetingId(
        phase: CapturePhase,
        meetingId: String?,
    ): String? = meetingId?.takeIf { phase == CapturePhase.COMPLETE && it.isNotBlank() }
}
