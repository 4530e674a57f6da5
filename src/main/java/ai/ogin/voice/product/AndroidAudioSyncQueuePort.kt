/*
 * Queue backend that returns an id; blank or overlong ids count as failures.
 */
package ai.ogin.voice.product

fun interface AndroidAudioSyncQueuePort {
    fun enqueue(request: AndroidAudioSyncQueueRequest): String
}
