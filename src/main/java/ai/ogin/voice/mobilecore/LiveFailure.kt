/*
 * Records a failure's code, whether retrying may help, and when it was observed.
 */
package ai.ogin.voice.mobilecore

import java.time.Instant

data class LiveFailure(
    val code: LiveFailureCode,
    val retryable: Boolean,
    val observedAtUtc: Instant,
)
