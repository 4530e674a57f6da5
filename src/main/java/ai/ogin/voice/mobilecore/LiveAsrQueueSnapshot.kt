/*
 * Immutable point-in-time counters for an ASR work queue: sizes, referenced bytes and duration,
 * rejection tallies and status flags.
 */
package ai.ogin.voice.mobilecore

data class LiveAsrQueueSnapshot(
    val pendingItems: Int,
    val inFlightItems: Int,
    val referencedBytes: Long,
    val referencedDurationUs: Long,
    val highestObservationSequence: Long,
    val droppedWorkItems: Long,
    val cancelledWorkItems: Long,
    val rejectedDuplicateItems: Long,
    val rejectedOutOfOrderItems: Long,
    val capacityDegraded: Boolean,
    val isBacklogged: Boolean,
    val rememberedKeys: Int = 0,
) {
    /**
     * Queued plus in-flight items, recomputed on every read.
     */
    val totalItems: Int
        get() = pendingItems + inFlightItems
}
