/*
 * Enumerates the eight states a live translation can report; no behavior attached.
 */
package ai.ogin.voice.liveinsights

enum class LiveTranslationStatus {
    NOT_CONFIGURED,
    MODEL_REQUIRED,
    CONNECTING,
    LIVE,
    RETRYING,
    DEGRADED,
    PAUSED,
    STOPPED,
}
