/*
 * Holds exactly one outcome, a queue offer result or a policy skip code, and the constructor
 * enforces this.
 */
package ai.ogin.voice.mobilecore

data class LiveObservationResult(
    val queueResult: LiveQueueOfferResult?,
    val skippedByPolicy: LiveFailureCode? = null,
) {
    init {
        // Comparing the two null checks with != works as exclusive-or, so having both values or
        // neither throws.
        require((queueResult == null) != (skippedByPolicy == null)) {
            "observation result must contain a queue result or a policy skip"
        }
    }
}
