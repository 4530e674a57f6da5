/*
 * Transfer failure causes: connectivity, lease expiry, three backend outcomes, and hash mismatch.
 */
package ai.ogin.voice.mobilecore

enum class TransferFailureCode {
    OFFLINE,
    LEASE_EXPIRED,
    BACKEND_RETRYABLE,
    BACKEND_RESPONSE_INVALID,
    BACKEND_PERMANENT,
    HASH_MISMATCH,
}
