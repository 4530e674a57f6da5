/*
 * Names where spoken translation may be sent, plus a blocked state without headphones.
 */
package ai.ogin.voice.interpretation

enum class VoiceOutputRoute { HEADPHONES, SPEAKER, BLOCKED_NO_HEADPHONES }
