/*
 * Six offer outcomes, and only the two ENQUEUED values count as accepted.
 */
package ai.ogin.voice.mobilecore

enum class LiveQueueOfferStatus {
    ENQUEUED,
    ENQUEUED_AFTER_DROP,
    REJECTED_DUPLICATE,
    REJECTED_OUT_OF_ORDER,
    DROPPED_CAPACITY,
    REJECTED_STOPPED,
}
