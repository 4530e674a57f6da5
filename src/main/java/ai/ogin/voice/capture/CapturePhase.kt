/*
 * Lifecycle states a capture session moves through, from idle to completion, recovery or error.
 */
package ai.ogin.voice.capture

enum class CapturePhase {
    IDLE,
    PREPARING,
    RECORDING,
    PAUSED,
    FINALIZING,
    COMPLETE,
    RECOVERY_NEEDED,
    ERROR,
}
