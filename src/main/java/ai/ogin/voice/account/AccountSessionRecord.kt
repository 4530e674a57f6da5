/*
 * Holds one stored account session and rejects bad values on construction, so any existing record
 * has a matching token, positive expiry and a known or absent plan.
 */
package ai.ogin.voice.account

internal class AccountSessionRecord(
    val accessToken: String,
    val expiresAtEpochMs: Long,
    val accountEmail: String?,
    val accountDisplayName: String?,
    val cachedPlan: String?,
) {
    init {
        require(ManagedCloudContract.ACCESS_TOKEN_PATTERN.matches(accessToken)) { "access token format is invalid" }
        require(expiresAtEpochMs > 0) { "session expiry is invalid" }
        require(cachedPlan == null || cachedPlan == "PLUS" || cachedPlan == "PRO" || cachedPlan == "UP") { "cached plan is unknown" }
    }

    /**
     * Leaves out the access token, name and plan, so printing a record never shows the token.
     */
    override fun toString(): String = "AccountSessionRecord(expiresAtEpochMs=$expiresAtEpochMs, accountEmail=$accountEmail)"
}
