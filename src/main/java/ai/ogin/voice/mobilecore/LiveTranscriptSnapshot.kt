/*
 * Captures a point-in-time transcript view: counters, stable-through time, recent segments,
 * accepted and rejected event tallies, and remembered-id counts.
 */
package ai.ogin.voice.mobilecore

public data class LiveTranscriptSnapshot(
    val cursor: Long,
    val revision: Long,
    val stableThroughMonotonicUs: Long,
    val language: LiveLanguageSignal,
    val recentSegments: List<LiveTranscriptSegment>,
    val acceptedEvents: Long,
    val rejectedEvents: Long,
    val rememberedEventIds: Int,
    val rememberedStableSegmentIds: Int,
)
