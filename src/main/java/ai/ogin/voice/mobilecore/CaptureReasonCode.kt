/*
 * Lists the reasons recorded for a capture, from a user request and service outages to preview
 * resource limits and failures.
 */
package ai.ogin.voice.mobilecore

enum class CaptureReasonCode {
    USER_REQUEST,
    ASR_UNAVAILABLE,
    NETWORK_UNAVAILABLE,
    PREVIEW_THERMAL_LIMIT,
    PREVIEW_BATTERY_LIMIT,
    PREVIEW_STORAGE_LIMIT,
    AUDIO_DEVICE_DISCONNECTED,
    OS_AUDIO_INTERRUPTION,
    STORAGE_EXHAUSTED,
    MANIFEST_INVALID,
    UNEXPECTED_CAPTURE_FAILURE,
}
