/*
 * One token poll's outcome: still waiting (possibly asked to slow down), refused, expired, or a
 * token issued.
 */
package ai.ogin.voice.account

internal sealed class DeviceTokenPoll {
    class Pending(val retryAfterSeconds: Int) : DeviceTokenPoll()
    class SlowDown(val retryAfterSeconds: Int) : DeviceTokenPoll()
    object AccessDenied : DeviceTokenPoll()
    object ExpiredToken : DeviceTokenPoll()
    class Issued(val accessToken: String, val expiresInSeconds: Int) : DeviceTokenPoll()
}
