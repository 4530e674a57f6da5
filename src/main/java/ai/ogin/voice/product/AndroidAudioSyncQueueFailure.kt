/*
 * Reasons an audio sync enqueue fails, in the order they are checked.
 */
package ai.ogin.voice.product

enum class AndroidAudioSyncQueueFailure {
    INVALID_BINDING,
    EXPLICIT_OPT_IN_REQUIRED,
    PROVIDER_UNAVAILABLE,
    QUEUE_FAILED,
}
