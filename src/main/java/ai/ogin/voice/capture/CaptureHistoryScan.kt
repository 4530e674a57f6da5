/*
 * Holds the snapshots read from capture history, with a count of skipped entries and a flag for a
 * truncated scan.
 */
package ai.ogin.voice.capture

data class CaptureHistoryScan(
    val snapshots: List<CaptureSnapshot>,
    val skippedEntryCount: Int,
    val truncated: Boolean,
)
