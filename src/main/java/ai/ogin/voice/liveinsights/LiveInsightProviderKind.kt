/*
 * Declares the live insight provider kinds as plain enum constants.
 */
package ai.ogin.voice.liveinsights

enum class LiveInsightProviderKind {
    NONE,
    LOCAL_EXTRACTIVE,
    LEGACY_COMBINED,
}
