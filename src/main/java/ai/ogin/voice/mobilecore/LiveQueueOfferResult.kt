/*
 * Outcome of one queue offer, with dropped keys and the resulting snapshot.
 */
package ai.ogin.voice.mobilecore

data class LiveQueueOfferResult(
    val status: LiveQueueOfferStatus,
    val droppedIdempotencyKeys: List<String>,
    val snapshot: LiveAsrQueueSnapshot,
) {
    /**
     * True only for the two ENQUEUED statuses. Every rejection or capacity drop counts as not
     * accepted.
     */
    val accepted: Boolean
        get() = status == LiveQueueOfferStatus.ENQUEUED || status == LiveQueueOfferStatus.ENQUEUED_AFTER_DROP
}
