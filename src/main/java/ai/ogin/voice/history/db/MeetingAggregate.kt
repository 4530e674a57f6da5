/*
 * Pairs a meeting row with its artifact rows, rejecting more than eight artifacts, rows from
 * another session, or a repeated kind.
 */
package ai.ogin.voice.history.db

/**
 * A meeting row together with its artifact rows, all belonging to the same session and each
 * of a distinct kind.
 */
data class MeetingAggregate(
    val meeting: MeetingRow,
    val artifacts: List<MeetingArtifactRow>,
) {
    init {
        require(artifacts.size <= 8)
        require(artifacts.all { it.sessionId == meeting.sessionId })
        require(artifacts.map { it.kindWireName }.distinct().size == artifacts.size)
    }
}
