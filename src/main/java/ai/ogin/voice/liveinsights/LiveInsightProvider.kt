package ai.ogin.voice.liveinsights

/**
 * The single-method fun interface lets a lambda map a list of source segments to the insights
 * drawn from them.
 */
fun interface LiveInsightProvider {
    fun extract(sourceSegments: List<LiveAssistantSourceSegment>): List<LiveInsight>
}
