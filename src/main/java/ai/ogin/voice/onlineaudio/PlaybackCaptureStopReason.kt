/*
 * Reasons a playback capture session ended.
 */
package ai.ogin.voice.onlineaudio

enum class PlaybackCaptureStopReason {
    USER_STOPPED,
    MEETING_STOPPED,
    RECORDING_PAUSED,
    ROUTE_LOST,
    SERVICE_DESTROYED,
}
