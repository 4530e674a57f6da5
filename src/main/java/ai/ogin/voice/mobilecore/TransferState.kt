/*
 * Lifecycle states that a queued transfer item can hold.
 */
package ai.ogin.voice.mobilecore

enum class TransferState {
    QUEUED,
    IN_FLIGHT,
    RETRY_WAIT,
    SUCCEEDED,
    FAILED_PERMANENT,
}
