/*
 * Small rules that MeetingHistoryStore and the artifact references rest on: how warnings join,
 * which artifact paths are safe, and which history status a capture phase shows as.
 */
package ai.ogin.voice.history

import ai.ogin.voice.capture.CapturePhase

/** Joins warnings with one space, as refresh does for its own. */
internal fun combineWarnings(first: String?, second: String): String =
    listOfNotNull(first, second).joinToString(" ")

/**
 * Artifacts are stored as bare file names directly under their root, for example original.wav or
 * a handoff ZIP name, so any separator, dot segment or control character is refused.
 */
internal fun String.isSafeRelativeArtifactPath(): Boolean =
    isNotEmpty() && length <= 255 && this != "." && this != ".." &&
        none { it == '/' || it == '\\' || it.isISOControl() }

/** IDLE and PREPARING are before recording (READY); FINALIZING is post-meeting processing. */
internal fun CapturePhase.toHistoryStatus(): MeetingHistoryStatus = when (this) {
    CapturePhase.IDLE, CapturePhase.PREPARING -> MeetingHistoryStatus.READY
    CapturePhase.RECORDING -> MeetingHistoryStatus.RECORDING
    CapturePhase.PAUSED -> MeetingHistoryStatus.PAUSED
    CapturePhase.FINALIZING -> MeetingHistoryStatus.PROCESSING
    CapturePhase.COMPLETE -> MeetingHistoryStatus.COMPLETE
    CapturePhase.RECOVERY_NEEDED -> MeetingHistoryStatus.RECOVERY_NEEDED
    CapturePhase.ERROR -> MeetingHistoryStatus.ERROR
}
