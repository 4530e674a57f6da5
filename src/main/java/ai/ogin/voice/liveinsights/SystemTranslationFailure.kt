/*
 * Enumerates why a system translation can fail; UNSUPPORTED and MODEL_DOWNLOAD_REQUIRED share
 * names with availability results.
 */
package ai.ogin.voice.liveinsights

/** Reasons a system translation can fail. */
enum class SystemTranslationFailure {
    INVALID_REQUEST,
    CLOSED,
    CANCELLED,
    TIMEOUT,
    UNSUPPORTED,
    MODEL_DOWNLOAD_REQUIRED,
    SERVICE_UNAVAILABLE,
    TRANSLATOR_UNAVAILABLE,
    TRANSLATION_FAILED,
    INVALID_RESPONSE,
}
