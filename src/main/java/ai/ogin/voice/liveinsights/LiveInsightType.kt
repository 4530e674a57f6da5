/*
 * Declares the four categories a live insight can be classified under.
 */
package ai.ogin.voice.liveinsights

enum class LiveInsightType {
    POINT,
    DECISION,
    ACTION,
    UNRESOLVED,
}
