/*
 * Possible outcomes of a readiness evaluation by MobilePreviewPolicy.
 */
package ai.ogin.voice.mobilecore

enum class MobilePreviewStatus {
    DISABLED_BY_CONSENT,
    UNSUPPORTED,
    READY,
    READY_SLOW,
    HANDOFF_RECOMMENDED,
    PAUSED_THERMAL,
    PAUSED_BATTERY,
    PAUSED_STORAGE
}
