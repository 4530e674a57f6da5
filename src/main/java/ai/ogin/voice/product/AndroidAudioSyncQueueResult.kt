/*
 * An enqueue outcome: either a failure reason or a queue id. The binding leaves both boolean flags
 * at their default of false.
 */
package ai.ogin.voice.product

sealed interface AndroidAudioSyncQueueResult {
    data class Failed(
        val reason: AndroidAudioSyncQueueFailure,
    ) : AndroidAudioSyncQueueResult

    data class Queued(
        val queueId: String,
        val networkUsed: Boolean = false,
        val audioBytesOpened: Boolean = false,
    ) : AndroidAudioSyncQueueResult
}
