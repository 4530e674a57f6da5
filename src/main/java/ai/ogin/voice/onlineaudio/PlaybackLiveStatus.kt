/*
 * Live playback capture states, covering consent, policy and route outcomes.
 */
package ai.ogin.voice.onlineaudio

enum class PlaybackLiveStatus {
    CONSENT_REQUIRED,
    STARTING,
    CAPTURING,
    NO_ELIGIBLE_AUDIO,
    UNSUPPORTED,
    CONSENT_DENIED,
    POLICY_BLOCKED,
    ROUTE_LOST,
    STOPPED,
    FAILED,
}
