/*
 * Lists capability states; the policy treats UNAVAILABLE like no capability at all.
 */
package ai.ogin.voice.liveinsights

/** Availability state of a translation model for a language pair. */
enum class SystemTranslationCapabilityState {
    ON_DEVICE,
    DOWNLOADABLE,
    DOWNLOADING,
    UNAVAILABLE,
}
