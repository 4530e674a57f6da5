/*
 * Lists the states whose combinations the snapshot's init block constrains.
 */
package ai.ogin.voice.mobilecore

enum class RecordingState {
    IDLE, PREPARING, READY, RECORDING, PAUSED, STOPPING, FINALIZING,
    CAPTURED, FAILED_RECOVERABLE, RECOVERING, FAILED_FATAL,
}
