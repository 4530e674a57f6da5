/*
 * Lists insight lane states; only LIVE and DEGRADED pass batch validation.
 */
package ai.ogin.voice.liveinsights

enum class LiveInsightStatus {
    NOT_CONFIGURED,
    WAITING_FOR_TRANSCRIPT,
    LIVE,
    DEGRADED,
    STOPPED,
}
