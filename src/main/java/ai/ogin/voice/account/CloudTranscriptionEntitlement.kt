/*
 * Holds one plan's cloud transcription entitlement for a period and validates it on construction.
 * UP must carry no allowance or remaining figures, while PLUS and PRO must carry both, and every
 * present number must be finite and non-negative.
 */
package ai.ogin.voice.account

import kotlin.collections.listOfNotNull

internal class CloudTranscriptionEntitlement(
    val plan: String,
    val configured: Boolean,
    val allowanceSeconds: Double?,
    val usedSeconds: Double,
    val reservedSeconds: Double,
    val remainingSeconds: Double?,
    val periodStart: String,
    val periodEnd: String,
) {
    init {
        require(plan == "PLUS" || plan == "PRO" || plan == "UP") { "plan is unknown" }
        if (plan == "UP") {
            require(allowanceSeconds == null && remainingSeconds == null) { "UP plan must not carry allowance numbers" }
        } else {
            require(allowanceSeconds != null && remainingSeconds != null) { "metered plan must carry allowance numbers" }
        }
        listOfNotNull(allowanceSeconds, usedSeconds, reservedSeconds, remainingSeconds).forEach { value ->
            require(value.isFinite() && value >= 0.0) { "usage must be finite and non-negative" }
        }
    }

    /**
     * For example, PRO with 0.0 remaining is not eligible, while a configured UP plan, having null
     * remaining, always is.
     */
    val eligible: Boolean
        get() = configured && (remainingSeconds == null || remainingSeconds > 0.0)
}
