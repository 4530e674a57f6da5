/*
 * Interpretation lifecycle states; a snapshot in SPEAKING must carry an active utterance id.
 */
package ai.ogin.voice.interpretation

enum class VoiceInterpretationStatus {
  DISABLED,
  PAUSED,
  INITIALIZING,
  WAITING_FOR_TRANSLATION,
  WAITING_FOR_HEADPHONES,
  READY,
  SPEAKING,
  DEGRADED,
  STOPPED,
}
