/*
 * Four processing levels that the policy picks in order of severity, from PAUSED down to NORMAL.
 */
package ai.ogin.voice.mobilecore

enum class LiveProcessingMode {
    NORMAL,
    REDUCED_INTERIM,
    BATCHED,
    PAUSED,
}
