/*
 * A started device authorization: the device code to poll with, the code the user confirms, where
 * to confirm it, and how long and how often to poll.
 */
package ai.ogin.voice.account

internal class DeviceAuthorizationStart(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val verificationUriComplete: String,
    val expiresInSeconds: Int,
    val intervalSeconds: Int,
)
