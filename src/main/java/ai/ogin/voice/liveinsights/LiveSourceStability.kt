/*
 * Gives exactly two stability values for a live source: INTERIM and STABLE.
 */
package ai.ogin.voice.liveinsights

enum class LiveSourceStability {
    INTERIM,
    STABLE,
}
