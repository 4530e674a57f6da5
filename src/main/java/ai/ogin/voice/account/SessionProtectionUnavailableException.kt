/*
 * Thrown when the device's credential protection cannot be used at all, as opposed to a record
 * that fails to open.
 */
package ai.ogin.voice.account

class SessionProtectionUnavailableException(message: String, cause: Throwable? = null) : Exception(message, cause)
