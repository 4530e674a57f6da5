/*
 * Read-only account status combining sign-in, plan, allowance figures, eligibility, credential
 * protection label and pairing; its string form shows only state and eligibility status, omitting
 * email and name.
 */
package ai.ogin.voice.account

class AccountStatusSnapshot(
    val state: String,
    val authenticated: Boolean,
    val accountEmail: String?,
    val accountDisplayName: String?,
    val plan: String?,
    val allowanceSeconds: Double?,
    val remainingSeconds: Double?,
    val usedSeconds: Double?,
    val eligibilityStatus: String,
    val eligible: Boolean,
    val credentialProtection: String,
    val pairing: PairingStatus?,
) {
    override fun toString(): String =
        "AccountStatusSnapshot(state=$state, eligibilityStatus=$eligibilityStatus)"
}
