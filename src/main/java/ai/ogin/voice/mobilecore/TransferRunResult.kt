/*
 * Outcomes of one transfer run, as a sealed set so `when` can be exhaustive; every case except
 * NothingDue carries the queue item concerned.
 */
package ai.ogin.voice.mobilecore

sealed interface TransferRunResult {
    data object NothingDue : TransferRunResult

    data class DeferredOffline(val item: TransferQueueItem) : TransferRunResult

    data class Completed(val item: TransferQueueItem) : TransferRunResult

    data class RetryScheduled(val item: TransferQueueItem) : TransferRunResult

    data class FailedPermanent(val item: TransferQueueItem) : TransferRunResult
}
