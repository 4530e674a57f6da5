/*
 * Lists the results a playback callback can receive, keeping cancellation, failure and focus
 * refusal apart.
 */
package ai.ogin.voice.interpretation

enum class VoicePlaybackOutcome { COMPLETED, CANCELLED, FAILED, AUDIO_FOCUS_DENIED }
