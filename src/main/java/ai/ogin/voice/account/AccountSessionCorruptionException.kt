/*
 * Thrown when the stored session or its lock path cannot be trusted.
 */
package ai.ogin.voice.account

class AccountSessionCorruptionException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
