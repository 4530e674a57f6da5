/*
 * The states a capability snapshot can report; only READY forbids a reason code.
 */
package ai.ogin.voice.interpretation

enum class TextToSpeechCapabilityStatus {
    INITIALIZING,
    READY,
    ENGINE_UNAVAILABLE,
    LANGUAGE_UNSUPPORTED,
    VOICE_UNAVAILABLE,
    CLOSED,
}
