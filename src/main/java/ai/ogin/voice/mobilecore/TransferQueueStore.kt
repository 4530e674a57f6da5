/*
 * Persistence contract for queue items, which are keyed by idempotency key and updated under a
 * version check.
 */
package ai.ogin.voice.mobilecore

interface TransferQueueStore {
    fun insert(item: TransferQueueItem): Boolean
    fun load(idempotencyKey: String): TransferQueueItem?
    fun list(): List<TransferQueueItem>
    fun compareAndSet(expectedVersion: Long, item: TransferQueueItem): Boolean
}
