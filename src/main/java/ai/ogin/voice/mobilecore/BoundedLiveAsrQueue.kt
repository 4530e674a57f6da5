/*
 * Holds ASR work items in arrival order, within limits on item count, referenced bytes and
 * referenced duration. offer admits or drops items, and nextForDispatch moves the oldest item into
 * an in-flight map. acknowledge releases an in-flight item, and requeueInFlightForRetry puts
 * unacknowledged items back at the front. In-flight items keep counting against the limits until
 * they are acknowledged. Every method locks the instance; after stop, offer rejects and the other
 * mutators return null, 0 or false.
 */
package ai.ogin.voice.mobilecore

import java.util.ArrayDeque

/**
 * Bounded ordered queue for ASR work. Duplicate keys and older observations are rejected, and
 * overload drops the oldest pending items so the newest work is kept.
 */
class BoundedLiveAsrQueue(
    private val limits: LiveBacklogLimits,
) {
    /**
     * Waiting items, oldest first; only these are ever evicted under overload.
     */
    private val pending = ArrayDeque<LiveAsrWorkItem>()
    /**
     * Dispatched but unacknowledged items keyed by idempotency key; insertion order is dispatch
     * order, which requeueInFlightForRetry keeps.
     */
    private val inFlight = LinkedHashMap<String, LiveAsrWorkItem>()
    /**
     * Insertion-ordered key set capped at maxRememberedKeys; once a key is evicted it no longer
     * counts as a duplicate.
     */
    private val rememberedKeys = LinkedHashMap<String, Unit>()
    /**
     * Starts at 0, so an item whose sequence is 0 or negative is always rejected as out of order.
     */
    private var highestObservationSequence = 0L
    /**
     * Sum over pending and in-flight items; Math.addExact and subtractExact throw
     * ArithmeticException rather than wrap.
     */
    private var referencedBytes = 0L
    private var referencedDurationUs = 0L
    private var droppedWorkItems = 0L
    private var cancelledWorkItems = 0L
    private var rejectedDuplicateItems = 0L
    private var rejectedOutOfOrderItems = 0L
    /**
     * Set whenever an item is dropped and cleared only when an acknowledge leaves the queue empty.
     */
    private var capacityDegraded = false
    private var stopped = false

    @Synchronized
    fun offer(item: LiveAsrWorkItem): LiveQueueOfferResult {
        if (stopped) return result(LiveQueueOfferStatus.REJECTED_STOPPED)
        if (rememberedKeys.containsKey(item.idempotencyKey)) {
            rejectedDuplicateItems = Math.addExact(rejectedDuplicateItems, 1)
            return result(LiveQueueOfferStatus.REJECTED_DUPLICATE)
        }
        // Sequences must strictly increase across accepted offers: after 5 is accepted, a later 5
        // or 3 is rejected, and its key is still remembered so a resend reports a duplicate.
        if (item.observation.sequence <= highestObservationSequence) {
            rejectedOutOfOrderItems = Math.addExact(rejectedOutOfOrderItems, 1)
            remember(item.idempotencyKey)
            return result(LiveQueueOfferStatus.REJECTED_OUT_OF_ORDER)
        }
        // The sequence and key are recorded before the capacity checks, so an item dropped below
        // still counts as seen.
        highestObservationSequence = item.observation.sequence
        remember(item.idempotencyKey)
        // An item that exceeds the byte or duration limit on its own is dropped without evicting
        // anything.
        if (!canEverFit(item)) {
            droppedWorkItems = Math.addExact(droppedWorkItems, 1)
            capacityDegraded = true
            return result(LiveQueueOfferStatus.DROPPED_CAPACITY, listOf(item.idempotencyKey))
        }
        val dropped = mutableListOf<String>()
        // Evicts the oldest pending items until the new one fits; in-flight items are never
        // evicted, so nothing is evicted when they alone leave no room.
        val evictionCanMakeRoom = fitsWithoutPending(item)
        while (evictionCanMakeRoom && !fits(item) && pending.isNotEmpty()) {
            val oldest = pending.removeFirst()
            removeFromTotals(oldest)
            dropped += oldest.idempotencyKey
            droppedWorkItems = Math.addExact(droppedWorkItems, 1)
        }
        // Reached when in-flight items alone leave no room; pending items are then left in
        // place.
        if (!fits(item)) {
            droppedWorkItems = Math.addExact(droppedWorkItems, 1)
            dropped += item.idempotencyKey
            capacityDegraded = true
            return result(LiveQueueOfferStatus.DROPPED_CAPACITY, dropped)
        }
        pending.addLast(item)
        addToTotals(item)
        if (dropped.isNotEmpty()) {
            capacityDegraded = true
        }
        return result(
            if (dropped.isEmpty()) {
                LiveQueueOfferStatus.ENQUEUED
            } else {
                LiveQueueOfferStatus.ENQUEUED_AFTER_DROP
            },
            dropped,
        )
    }

    /** Returns the next oldest item and records it as in-flight for idempotent retry. */
    @Synchronized
    fun nextForDispatch(): LiveAsrWorkItem? {
        if (stopped) return null
        // Totals are not changed here, so the item still counts against the limits until
        // acknowledged.
        val item = pending.pollFirst() ?: return null
        inFlight[item.idempotencyKey] = item
        return item
    }

    /** Returns every in-flight item to the front of the queue, preserving its byte references. */
    @Synchronized
    fun requeueInFlightForRetry(): Int {
        if (stopped || inFlight.isEmpty()) return 0
        val retrying = inFlight.values.toList()
        inFlight.clear()
        // Puts retried items first and existing pending items after them, so retries dispatch
        // before newer work; totals are left alone because in-flight items were never subtracted.
        val rebuilt = ArrayDeque<LiveAsrWorkItem>()
        retrying.forEach(rebuilt::addLast)
        pending.forEach(rebuilt::addLast)
        pending.clear()
        pending.addAll(rebuilt)
        return retrying.size
    }

    /** Returns true only when a previously dispatched item is acknowledged and released. */
    @Synchronized
    fun acknowledge(idempotencyKey: String): Boolean {
        if (stopped) return false
        // requireSha256 checks the key before lookup; a key that is only pending, or unknown,
        // returns false.
        requireSha256("ASR work idempotency key", idempotencyKey)
        val removed = inFlight.remove(idempotencyKey) ?: return false
        removeFromTotals(removed)
        // Clears the degraded flag only once nothing is pending or in flight.
        if (pending.isEmpty() && inFlight.isEmpty()) {
            capacityDegraded = false
        }
        return true
    }

    /** Cancels all queued work, releases its byte references and rejects future work. */
    @Synchronized
    fun stop(): Boolean {
        if (stopped) return false
        // Pending and in-flight items both count as cancelled; rememberedKeys and the other
        // counters are kept for later snapshots.
        val cancelled = (pending.size + inFlight.size).toLong()
        cancelledWorkItems = Math.addExact(cancelledWorkItems, cancelled)
        pending.clear()
        inFlight.clear()
        referencedBytes = 0L
        referencedDurationUs = 0L
        stopped = true
        return true
    }

    @Synchronized
    fun snapshot(): LiveAsrQueueSnapshot {
        // backlogged compares the largest of three usage fractions with backloggedAtFraction; for
        // example, 8 of 10 items (0.8) against a 0.75 threshold is backlogged even when bytes sit
        // at 0.5.
        val itemFraction = (pending.size + inFlight.size).toDouble() / limits.maxItems.toDouble()
        val byteFraction = referencedBytes.toDouble() / limits.maxReferencedBytes.toDouble()
        val durationFraction = referencedDurationUs.toDouble() / limits.maxReferencedDurationUs.toDouble()
        return LiveAsrQueueSnapshot(
            pendingItems = pending.size,
            inFlightItems = inFlight.size,
            referencedBytes = referencedBytes,
            referencedDurationUs = referencedDurationUs,
            highestObservationSequence = highestObservationSequence,
            droppedWorkItems = droppedWorkItems,
            cancelledWorkItems = cancelledWorkItems,
            rejectedDuplicateItems = rejectedDuplicateItems,
            rejectedOutOfOrderItems = rejectedOutOfOrderItems,
            capacityDegraded = capacityDegraded,
            isBacklogged = maxOf(itemFraction, byteFraction, durationFraction) >= limits.backloggedAtFraction,
            rememberedKeys = rememberedKeys.size,
        )
    }

    private fun canEverFit(item: LiveAsrWorkItem): Boolean =
        item.referencedByteCount <= limits.maxReferencedBytes &&
            item.durationUs <= limits.maxReferencedDurationUs

    private fun fits(item: LiveAsrWorkItem): Boolean =
        fitsBeside(item, pending.size + inFlight.size, referencedBytes, referencedDurationUs)

    private fun fitsWithoutPending(item: LiveAsrWorkItem): Boolean =
        fitsBeside(
            item,
            inFlight.size,
            inFlight.values.sumOf { it.referencedByteCount },
            inFlight.values.sumOf { it.durationUs },
        )

    /**
     * The limits are compared by subtraction to avoid overflow; with maxReferencedBytes 100 and 60
     * referenced, a 40-byte item fits and a 41-byte item does not.
     */
    private fun fitsBeside(item: LiveAsrWorkItem, items: Int, bytes: Long, durationUs: Long): Boolean =
        items < limits.maxItems &&
            bytes <= limits.maxReferencedBytes - item.referencedByteCount &&
            durationUs <= limits.maxReferencedDurationUs - item.durationUs

    private fun addToTotals(item: LiveAsrWorkItem) {
        referencedBytes = Math.addExact(referencedBytes, item.referencedByteCount)
        referencedDurationUs = Math.addExact(referencedDurationUs, item.durationUs)
    }

    private fun removeFromTotals(item: LiveAsrWorkItem) {
        referencedBytes = Math.subtractExact(referencedBytes, item.referencedByteCount)
        referencedDurationUs = Math.subtractExact(referencedDurationUs, item.durationUs)
    }

    /**
     * Callers pass only keys not yet present, so each call adds one entry and evicts the oldest
     * entry when over the cap.
     */
    private fun remember(key: String) {
        rememberedKeys[key] = Unit
        while (rememberedKeys.size > limits.maxRememberedKeys) {
            val iterator = rememberedKeys.entries.iterator()
            iterator.next()
            iterator.remove()
        }
    }

    /**
     * The snapshot is taken after the mutation, so it reflects the offer's outcome.
     */
    private fun result(
        status: LiveQueueOfferStatus,
        dropped: List<String> = emptyList(),
    ): LiveQueueOfferResult = LiveQueueOfferResult(
        status = status,
        droppedIdempotencyKeys = dropped,
        snapshot = snapshot(),
    )
}
