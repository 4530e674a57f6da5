/*
 * Signs in to a managed cloud account by device authorization with a PKCE verifier, stores the
 * issued access token, fetches the account's entitlement and reports everything as
 * AccountStatusSnapshot values. startPairing creates an in-memory pending pairing, repeated
 * completePairing calls poll the transport until a token is issued or the pairing ends,
 * refreshEntitlement verifies the stored token, and disconnect revokes and clears it. The pending
 * pairing, last outcome and verified entitlement are shared state guarded by lock, while the
 * start, poll, fetch and disconnect transport calls run outside it.
 */
package ai.ogin.voice.account

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class AccountSessionCoordinator internal constructor(
    private val store: AccountSessionStore,
    private val transport: ManagedCloudTransport,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val secureRandom: SecureRandom = SecureRandom(),
) {
    // State strings appear in snapshots; the private outcomes are kept only after a pairing ends
    // without a token, and they show only while no record is stored.
    companion object {
        const val STATE_DISCONNECTED = "disconnected"
        const val STATE_PAIRING = "pairing"
        const val STATE_CONNECTED = "connected"
        const val STATE_EXPIRED = "expired"
        const val STATE_UNAVAILABLE = "unavailable"
        const val STATE_DENIED = "denied"
        const val STATE_INVALID = "invalid"
        const val ELIGIBILITY_VERIFIED = "verified"
        const val ELIGIBILITY_UNAVAILABLE = "unavailable"
        const val ELIGIBILITY_EXPIRED = "expired"
        const val ELIGIBILITY_NOT_AUTHENTICATED = "not_authenticated"
        private const val OUTCOME_DENIED = "denied"
        private const val OUTCOME_EXPIRED = "expired"
    }

    private val lock = Any()
    // Pairing in progress; changed only under lock and dropped once its expiry passes.
    private var pending: PendingPairing? = null
    private var lastPairingOutcome: String? = null
    // Kept only in memory; snapshot uses it only when its token matches the stored record, so an
    // entitlement fetched for an older token is ignored.
    private var verifiedEntitlement: VerifiedEntitlement? = null

    fun status(): AccountStatusSnapshot = synchronized(lock) { statusLocked() }

    fun startPairing(): AccountStatusSnapshot {
        // Any earlier pairing is dropped first, so it stays gone even if the protection check or
        // the authorization start below throws.
        synchronized(lock) { pending = null }
        if (!store.verifyProtection()) throw ManagedCloudAccountException("cloud_account_protection_unavailable")
        val verifier = generateCodeVerifier()
        val challenge = codeChallengeFor(verifier)
        val authorization = transport.startDeviceAuthorization(challenge)
        return synchronized(lock) {
            // Example: expiresInSeconds 600 sets the expiry 600000 ms after startedAt, and
            // nextPollAtEpochMs equal to startedAt lets the first completePairing poll at once. If
            // two starts overlap, whichever reaches this block last replaces the other's pairing.
            val startedAt = now()
            pending = PendingPairing(
                deviceCode = authorization.deviceCode,
                codeVerifier = verifier,
                userCode = authorization.userCode,
                verificationUriComplete = authorization.verificationUriComplete,
                expiresAtEpochMs = startedAt + authorization.expiresInSeconds.toLong() * 1000L,
                retryAfterSeconds = authorization.intervalSeconds,
                nextPollAtEpochMs = startedAt,
            )
            lastPairingOutcome = null
            statusLocked()
        }
    }

    fun completePairing(): AccountStatusSnapshot {
        val active = synchronized(lock) {
            // Expiry is checked first, so a lapsed pairing is treated as not started and throws.
            expirePendingLocked()
            val value = pending ?: throw ManagedCloudAccountException("cloud_account_pairing_not_started")
            // This return exits completePairing itself because synchronized is inline; a call made
            // before the scheduled time, or while another poll runs, only reports status and makes
            // no transport call.
            if (now() < value.nextPollAtEpochMs) return statusLocked()
            if (value.pollInFlight) return statusLocked()
            // Claims the poll for this call, so concurrent callers skip polling until the flag is
            // cleared below or on failure.
            value.pollInFlight = true
            value
        }
        val poll = try {
            transport.pollDeviceToken(active.deviceCode, active.codeVerifier)
        } catch (error: Exception) {
            // Reset on failure so a later call can poll again; the pairing itself is kept and the
            // error propagates.
            synchronized(lock) { active.pollInFlight = false }
            throw error
        }
        return synchronized(lock) {
            active.pollInFlight = false
            // A pairing cancelled or replaced during the poll is not applied; an issued token for
            // it is revoked on a best-effort basis.
            if (pending !== active) {
                if (poll is DeviceTokenPoll.Issued) revokeIgnoringFailure(poll.accessToken)
                return statusLocked()
            }
            when (poll) {
                is DeviceTokenPoll.Pending -> {
                    active.retryAfterSeconds = poll.retryAfterSeconds
                    // Example: retryAfterSeconds 5 schedules the next allowed poll 5000 ms from
                    // now.
                    active.nextPollAtEpochMs = now() + poll.retryAfterSeconds.toLong() * 1000L
                }
                is DeviceTokenPoll.SlowDown -> {
                    active.retryAfterSeconds = poll.retryAfterSeconds
                    active.nextPollAtEpochMs = now() + poll.retryAfterSeconds.toLong() * 1000L
                }
                is DeviceTokenPoll.AccessDenied -> {
                    // Denied and expired both end the pairing and keep the outcome, so status
                    // reports denied or expired until a new start, cancel or disconnect.
                    pending = null
                    lastPairingOutcome = OUTCOME_DENIED
                }
                is DeviceTokenPoll.ExpiredToken -> {
                    pending = null
                    lastPairingOutcome = OUTCOME_EXPIRED
                }
                is DeviceTokenPoll.Issued -> {
                    try {
                        store.write(
                            AccountSessionRecord(
                                accessToken = poll.accessToken,
                                expiresAtEpochMs = now() + poll.expiresInSeconds.toLong() * 1000L,
                                accountEmail = null,
                                accountDisplayName = null,
                                cachedPlan = null,
                            ),
                        )
                    } catch (error: Exception) {
                        pending = null
                        // The token could not be stored, so it is revoked on a best-effort basis.
                        revokeIgnoringFailure(poll.accessToken)
                        throw error
                    }
                    // Success clears any earlier denied or expired outcome; the connected state
                    // then comes from the stored record.
                    pending = null
                    lastPairingOutcome = null
                }
            }
            statusLocked()
        }
    }

    // Drops the pairing and its outcome without a transport call; the device code is simply no
    // longer polled.
    fun cancelPairing(): AccountStatusSnapshot {
        synchronized(lock) {
            pending = null
            lastPairingOutcome = null
            return statusLocked()
        }
    }

    fun refreshEntitlement(): AccountStatusSnapshot {
        // Only an unexpired loaded record is checked remotely; missing, invalid, unavailable or
        // expired records return the current status with no fetch.
        val current = synchronized(lock) {
            when (val read = store.read()) {
                is AccountSessionRead.Loaded -> if (read.record.expiresAtEpochMs > now()) read.record else return statusLocked()
                else -> return statusLocked()
            }
        }
        val account = try {
            transport.fetchAccount(current.accessToken)
        } catch (error: ManagedCloudAccountException) {
            return synchronized(lock) {
                // A rejected token erases the stored session while it is still stored; other
                // failures keep it but drop the verified entitlement for this token, so
                // eligibility becomes unavailable.
                if (error.code == "cloud_account_token_rejected" && storedTokenLocked() == current.accessToken) {
                    store.clear()
                    verifiedEntitlement = null
                } else if (verifiedEntitlement?.accessToken == current.accessToken) {
                    verifiedEntitlement = null
                }
                statusLocked()
            }
        }
        return synchronized(lock) {
            if (storedTokenLocked() != current.accessToken) return statusLocked()
            // Holds the result in memory and caches profile and plan in the record, keeping the
            // original expiry, so later snapshots can show them even without a fresh verification.
            verifiedEntitlement = VerifiedEntitlement(
                accessToken = current.accessToken,
                entitlement = account.entitlement,
                email = account.email,
                displayName = account.displayName,
            )
            store.write(
                AccountSessionRecord(
                    accessToken = current.accessToken,
                    expiresAtEpochMs = current.expiresAtEpochMs,
                    accountEmail = account.email,
                    accountDisplayName = account.displayName,
                    cachedPlan = account.entitlement.plan,
                ),
            )
            statusLocked()
        }
    }

    fun disconnect(): AccountStatusSnapshot {
        // Clears pairing state and reads the record under the lock, then revokes outside it.
        val current = synchronized(lock) {
            pending = null
            lastPairingOutcome = null
            when (val read = store.read()) {
                is AccountSessionRead.Loaded -> read.record
                else -> null
            }
        }
        if (current != null) {
            // Revocation failures are ignored; the local session is cleared regardless.
            revokeIgnoringFailure(current.accessToken)
        }
        synchronized(lock) {
            store.clear()
            verifiedEntitlement = null
            return statusLocked()
        }
    }

    // Caller must hold lock. A pending pairing takes precedence over any stored record, so status
    // reads pairing even while an earlier account is still connected.
    private fun statusLocked(): AccountStatusSnapshot {
        expirePendingLocked()
        val read = store.read()
        val protection = store.protectionLabel
        val pendingValue = pending
        if (pendingValue != null) {
            return snapshot(
                state = STATE_PAIRING,
                read = read,
                protection = protection,
                pending = PairingStatus(
                    pendingValue.userCode,
                    pendingValue.verificationUriComplete,
                    pendingValue.expiresAtEpochMs,
                    pendingValue.retryAfterSeconds,
                ),
            )
        }
        return when (read) {
            is AccountSessionRead.ProtectionUnavailable -> snapshot(STATE_UNAVAILABLE, read, protection)
            is AccountSessionRead.Invalid -> snapshot(STATE_INVALID, read, protection)
            is AccountSessionRead.Missing -> when (lastPairingOutcome) {
                OUTCOME_EXPIRED -> snapshot(STATE_EXPIRED, read, protection)
                OUTCOME_DENIED -> snapshot(STATE_DENIED, read, protection)
                else -> snapshot(STATE_DISCONNECTED, read, protection)
            }
            is AccountSessionRead.Loaded -> if (read.record.expiresAtEpochMs <= now()) {
                snapshot(STATE_EXPIRED, read, protection)
            } else {
                snapshot(STATE_CONNECTED, read, protection)
            }
        }
    }

    private fun snapshot(
        state: String,
        read: AccountSessionRead,
        protection: String,
        pending: PairingStatus? = null,
    ): AccountStatusSnapshot {
        val record = (read as? AccountSessionRead.Loaded)?.record
        val connected = state == STATE_CONNECTED && record != null
        val verified = verifiedEntitlement?.takeIf { connected && it.accessToken == record?.accessToken }
        val entitlement = verified?.entitlement
        // Order matters: an expired stored record gives expired; pairing, missing or invalid give
        // not_authenticated; connected gives verified only with a matching fetch, else
        // unavailable.
        val eligibilityStatus = when {
            state == STATE_EXPIRED && record != null -> ELIGIBILITY_EXPIRED
            !connected -> ELIGIBILITY_NOT_AUTHENTICATED
            verified != null -> ELIGIBILITY_VERIFIED
            else -> ELIGIBILITY_UNAVAILABLE
        }
        return AccountStatusSnapshot(
            state = state,
            authenticated = connected,
            accountEmail = if (connected) verified?.email ?: record?.accountEmail else null,
            accountDisplayName = if (connected) verified?.displayName ?: record?.accountDisplayName else null,
            plan = if (connected) entitlement?.plan ?: record?.cachedPlan else null,
            allowanceSeconds = entitlement?.allowanceSeconds,
            remainingSeconds = entitlement?.remainingSeconds,
            usedSeconds = entitlement?.usedSeconds,
            eligibilityStatus = eligibilityStatus,
            eligible = entitlement?.eligible == true && eligibilityStatus == ELIGIBILITY_VERIFIED,
            credentialProtection = protection,
            pairing = pending,
        )
    }

    private fun revokeIgnoringFailure(accessToken: String) {
        try {
            transport.revokeAccessToken(accessToken)
        } catch (ignored: Exception) {
        }
    }

    // Caller must hold lock.
    private fun storedTokenLocked(): String? =
        (store.read() as? AccountSessionRead.Loaded)?.record?.accessToken

    private fun expirePendingLocked() {
        val current = pending ?: return
        // Expiry is inclusive: at exactly expiresAtEpochMs the pairing is dropped.
        if (now() >= current.expiresAtEpochMs) pending = null
    }

    private fun generateCodeVerifier(): String {
        // 32 random bytes encode to 43 base64url characters without padding.
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        return base64Url(bytes)
    }

    // PKCE S256 challenge: base64url(SHA-256(verifier)).
    private fun codeChallengeFor(verifier: String): String =
        base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    // URL-safe alphabet without padding, used for both the verifier and the challenge.
    private fun base64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    // Mutable fields change only under lock; the verifier is sent with each poll so the token can
    // be matched to the challenge sent at start.
    private class PendingPairing(
        val deviceCode: String,
        val codeVerifier: String,
        val userCode: String,
        val verificationUriComplete: String,
        val expiresAtEpochMs: Long,
        var retryAfterSeconds: Int,
        var nextPollAtEpochMs: Long,
        var pollInFlight: Boolean = false,
    )

    private class VerifiedEntitlement(
        val accessToken: String,
        val entitlement: CloudTranscriptionEntitlement,
        val email: String,
        val displayName: String,
    )
}
