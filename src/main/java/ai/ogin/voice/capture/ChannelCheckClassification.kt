/*
 * Verdicts of the channel check, from separated stereo to a signal too weak to judge.
 */
package ai.ogin.voice.capture

enum class ChannelCheckClassification {
    STEREO_SEPARATED,
    IDENTITY_CONFIRMATION_REQUIRED,
    MONO_OR_MIRRORED,
    SIGNAL_TOO_LOW,
}
