/*
 * Display data that pairs a source segment id with a time label and a quote.
 */
package ai.ogin.voice.liveinsights

data class LiveEvidencePresentation(
    val sourceSegmentId: String,
    val timeLabel: String,
    val quote: String,
)
