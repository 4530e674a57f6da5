/*
 * The managed cloud account service as the coordinator sees it: start a device authorization, poll
 * for its token, revoke a token, and fetch the account with its cloud transcription usage. Every
 * failure is a ManagedCloudAccountException.
 */
package ai.ogin.voice.account

internal interface ManagedCloudTransport {
    fun startDeviceAuthorization(codeChallenge: String): DeviceAuthorizationStart

    fun pollDeviceToken(deviceCode: String, codeVerifier: String): DeviceTokenPoll

    fun revokeAccessToken(accessToken: String)

    fun fetchAccount(accessToken: String): ManagedCloudAccountProfile
}
