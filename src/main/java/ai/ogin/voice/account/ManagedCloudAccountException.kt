/*
 * A failed account operation; code is one of the cloud_account_* codes that the screen and the
 * coordinator compare against.
 */
package ai.ogin.voice.account

class ManagedCloudAccountException(val code: String, cause: Throwable? = null) : Exception(code, cause)
