/*
 * A pairing in progress as the screen shows it: the user code, its verification address, when it
 * expires and the current poll interval.
 */
package ai.ogin.voice.account

class PairingStatus(
    val userCode: String,
    val verificationUriComplete: String,
    val expiresAtEpochMs: Long,
    val retryAfterSeconds: Int,
)
