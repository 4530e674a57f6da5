/*
 * Seals and opens the stored session record. protectionLabel names the scheme in the stored
 * envelope, so a record sealed under another scheme is refused.
 */
package ai.ogin.voice.account

internal interface SessionSecretProtector {
    val protectionLabel: String

    fun protect(plaintext: ByteArray): String

    /** Throws SessionProtectionUnavailableException when the protection itself cannot be used. */
    fun unprotect(protectedValue: String): ByteArray
}
