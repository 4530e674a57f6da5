/*
 * Runs a device-authorization sign-in against one fixed origin over JSON and HttpURLConnection: it
 * starts the flow with an S256 challenge, polls for the token, revokes it, and fetches the account
 * profile with its cloud transcription usage. Each public method sends one request, checks the
 * status, and then parses the body with exactObject or exactNestedObject, which reject any object
 * whose key set differs from the one expected. Every failure surfaces as a
 * ManagedCloudAccountException carrying a code. Transport errors become remote_unavailable,
 * malformed bodies become response_invalid, and error statuses go through mapCommonError. The only
 * state is the origin and the user agent, and each call opens and closes its own connection.
 */
package ai.ogin.voice.account

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

internal class HttpManagedCloudTransport(
    private val origin: String = "https://managed-cloud.example",
    private val userAgent: String = "SampleApp-Android/0.2",
) : ManagedCloudTransport {
    init {
        val url = URL(origin)
        val loopback = url.host == "127.0.0.1" || url.host == "localhost"
        require(url.protocol == "https" || (url.protocol == "http" && loopback)) {
            "managed cloud origin must be https"
        }
        // request builds every URL by concatenating origin and path, so the origin may carry at
        // most a bare "/".
        require(url.path.isEmpty() || url.path == "/") { "origin must not carry a path" }
    }

    override fun startDeviceAuthorization(codeChallenge: String): DeviceAuthorizationStart {
        // Exactly 43 base64url characters is the unpadded encoding of a 32-byte SHA-256 digest,
        // which matches the S256 method sent below.
        require(Regex("^[A-Za-z0-9_-]{43}$").matches(codeChallenge)) { "code challenge format is invalid" }
        val requestBody = JSONObject()
            .put("codeChallenge", codeChallenge)
            .put("codeChallengeMethod", "S256")
        val response = request("POST", "/api/auth/desktop/device", requestBody.toString())
        // Only 201 counts as success here; any other status, including 200, is mapped to an error
        // code.
        if (response.status != 201) throw mapCommonError(response)
        // The key set must match exactly, so a missing field and an added field are both rejected
        // as invalid.
        val body = exactObject(
            response,
            setOf("deviceCode", "expiresIn", "interval", "userCode", "verificationUri", "verificationUriComplete"),
        )
        return try {
            DeviceAuthorizationStart(
                deviceCode = body.getString("deviceCode"),
                userCode = body.getString("userCode"),
                verificationUri = sameOriginHttpsUrl(body.getString("verificationUri")),
                verificationUriComplete = sameOriginHttpsUrl(body.getString("verificationUriComplete")),
                expiresInSeconds = body.exactInt("expiresIn"),
                intervalSeconds = body.exactInt("interval"),
            )
        } catch (error: RuntimeException) {
            // Wraps require failures from sameOriginHttpsUrl and exactInt so that callers see a
            // single response_invalid code.
            throw invalidResponse(error)
        }
    }

    override fun pollDeviceToken(deviceCode: String, codeVerifier: String): DeviceTokenPoll {
        val requestBody = JSONObject()
            .put("deviceCode", deviceCode)
            .put("codeVerifier", codeVerifier)
        val response = request("POST", "/api/auth/desktop/token", requestBody.toString())
        // Only 200 yields a token; every other status must carry a body of exactly {"error": ...}
        // to be read as a poll state.
        return when (response.status) {
            200 -> {
                val body = exactObject(response, setOf("accessToken", "expiresIn", "tokenType"))
                try {
                    // Any tokenType other than the literal "Bearer" rejects the whole response.
                    require(body.getString("tokenType") == "Bearer") { "token type is unknown" }
                    DeviceTokenPoll.Issued(
                        accessToken = body.getString("accessToken"),
                        expiresInSeconds = body.exactInt("expiresIn"),
                    )
                } catch (error: RuntimeException) {
                    throw invalidResponse(error)
                }
            }
            else -> {
                val error = try {
                    exactObject(response, setOf("error")).getString("error")
                } catch (_: ManagedCloudAccountException) {
                    // If the body is not exactly one error key, the outcome falls back to the
                    // status mapping; for example, a 429 with an empty body becomes rate_limited.
                    throw mapCommonError(response)
                }
                // The two waiting states pass the Retry-After value to clampRetryAfterSeconds
                // along with 5 or 10. That value is null when the header is absent or is not an
                // integer.
                when (error) {
                    "authorization_pending" -> DeviceTokenPoll.Pending(
                        ManagedCloudContract.clampRetryAfterSeconds(response.retryAfterSeconds, 5),
                    )
                    "slow_down" -> DeviceTokenPoll.SlowDown(
                        ManagedCloudContract.clampRetryAfterSeconds(response.retryAfterSeconds, 10),
                    )
                    "access_denied" -> DeviceTokenPoll.AccessDenied
                    "expired_token" -> DeviceTokenPoll.ExpiredToken
                    else -> throw mapCommonError(response)
                }
            }
        }
    }

    override fun revokeAccessToken(accessToken: String) {
        // Sends no JSON body; only the bearer header identifies the token being revoked.
        val response = request("POST", "/api/auth/desktop/revoke", bearerToken = accessToken)
        if (response.status != 200) throw mapCommonError(response)
        val body = exactObject(response, setOf("ok"))
        try {
            // The acknowledgment must be exactly {"ok": true}; {"ok": false} fails this check and
            // is reported as response_invalid.
            require(body.getBoolean("ok")) { "revocation was not acknowledged" }
        } catch (error: RuntimeException) {
            throw invalidResponse(error)
        } catch (error: JSONException) {
            throw invalidResponse(error)
        }
    }

    override fun fetchAccount(accessToken: String): ManagedCloudAccountProfile {
        val response = request(
            method = "GET",
            path = "/api/desktop/v1/account",
            bearerToken = accessToken,
        )
        if (response.status != 200) throw mapCommonError(response)
        // Both nested objects are checked for their own key sets below; the top level allows only
        // these two keys.
        val body = exactObject(response, setOf("account", "cloudTranscription"))
        return try {
            val account = exactNestedObject(
                body,
                "account",
                setOf("avatarUrl", "displayName", "email"),
            )
            val usage = exactNestedObject(
                body,
                "cloudTranscription",
                setOf(
                    "allowance",
                    "configured",
                    "periodEnd",
                    "periodStart",
                    "plan",
                    "remaining",
                    "reserved",
                    "unit",
                    "used",
                ),
                optionalKeys = setOf(
                    "finalTranscriptionAvailable",
                    "unavailableReason",
                ),
            )
            // The two optional fields are only validated when present, and neither is copied into
            // the returned profile.
            if (usage.has("finalTranscriptionAvailable")) {
                require(usage.get("finalTranscriptionAvailable") is Boolean) {
                    "final transcription flag is not a boolean"
                }
            }
            // A null reason is accepted. Otherwise it must be a string that appears in
            // CLOUD_TRANSCRIPTION_UNAVAILABLE_REASONS.
            if (usage.has("unavailableReason") && !usage.isNull("unavailableReason")) {
                require(
                    usage.get("unavailableReason") is String &&
                        usage.getString("unavailableReason") in CLOUD_TRANSCRIPTION_UNAVAILABLE_REASONS,
                ) { "cloud transcription unavailable reason is unknown" }
            }
            // Every amount below is read as seconds, so any other unit rejects the response.
            require(usage.getString("unit") == "seconds") { "usage unit is unknown" }
            ManagedCloudAccountProfile(
                email = account.getString("email"),
                displayName = account.getString("displayName"),
                avatarUrl = if (account.isNull("avatarUrl")) null else account.getString("avatarUrl"),
                entitlement = CloudTranscriptionEntitlement(
                    plan = usage.getString("plan"),
                    configured = usage.getBoolean("configured"),
                    allowanceSeconds = usage.nullableFiniteSeconds("allowance"),
                    usedSeconds = usage.finiteSeconds("used"),
                    reservedSeconds = usage.finiteSeconds("reserved"),
                    remainingSeconds = usage.nullableFiniteSeconds("remaining"),
                    periodStart = usage.getString("periodStart"),
                    periodEnd = usage.getString("periodEnd"),
                ),
            )
        } catch (error: RuntimeException) {
            throw invalidResponse(error)
        } catch (error: JSONException) {
            throw invalidResponse(error)
        }
    }

    private fun request(
        method: String,
        path: String,
        jsonBody: String? = null,
        bearerToken: String? = null,
    ): TransportResponse {
        // Failures to build the URL or to open the connection are reported as remote_unavailable,
        // the same code used for network errors.
        val url = try {
            URL("${origin.removeSuffix("/")}$path")
        } catch (error: Exception) {
            throw ManagedCloudAccountException("cloud_account_remote_unavailable", cause = error)
        }
        val connection = try {
            url.openConnection() as HttpURLConnection
        } catch (error: Exception) {
            throw ManagedCloudAccountException("cloud_account_remote_unavailable", cause = error)
        }
        return try {
            connection.requestMethod = method
            // With redirects turned off, a 3xx comes back as its own status, and every caller then
            // maps it through mapCommonError.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            connection.setRequestProperty("accept", "application/json")
            connection.setRequestProperty("user-agent", userAgent)
            bearerToken?.let { connection.setRequestProperty("authorization", "Bearer $it") }
            if (jsonBody != null) {
                connection.doOutput = true
                connection.setRequestProperty("content-type", "application/json")
                connection.outputStream.use { output -> output.write(jsonBody.toByteArray()) }
            }
            // Reading responseCode sends the request. Statuses of 400 and above are read from
            // errorStream, because inputStream throws for error statuses.
            val statusCode = connection.responseCode
            val bodyStream = if (statusCode >= 400) connection.errorStream else connection.inputStream
            // errorStream can be null when there is no body, and orEmpty turns that into an empty
            // string, which the JSON parsers then reject.
            val body = bodyStream?.use(::readBounded).orEmpty()
            TransportResponse(
                status = statusCode,
                body = body,
                retryAfterSeconds = connection.getHeaderField("retry-after")
                    ?.trim()
                    ?.toIntOrNull(),
            )
        } catch (error: ManagedCloudAccountException) {
            // Rethrows the too-large error from readBounded unchanged, so the IOException branch
            // below cannot rewrap it.
            throw error
        } catch (error: IOException) {
            throw ManagedCloudAccountException("cloud_account_remote_unavailable", cause = error)
        } finally {
            // Runs on every path, so no connection outlives a call.
            connection.disconnect()
        }
    }

    // Reads at most 16 KiB; one byte more marks the body as too large.
    private fun readBounded(stream: InputStream): String {
        // The buffer holds one byte past the limit, so reaching that extra byte proves the body is
        // too large without reading the rest of it.
        val maximum = 16_384
        val buffer = ByteArray(maximum + 1)
        var length = 0
        // A single read may return fewer bytes than requested, so the loop continues until the
        // buffer is full or the stream ends.
        while (length < buffer.size) {
            val read = stream.read(buffer, length, buffer.size - length)
            if (read < 0) break
            length += read
        }
        if (length > maximum) {
            throw ManagedCloudAccountException("cloud_account_remote_response_invalid")
        }
        return String(buffer, 0, length, Charsets.UTF_8)
    }

    private fun exactObject(response: TransportResponse, keys: Set<String>): JSONObject {
        val object_ = try {
            JSONObject(response.body)
        } catch (error: JSONException) {
            throw invalidResponse(error)
        }
        // This is set equality, so key order does not matter. For example, {a,b} against the
        // expected set {a,b,c} fails.
        if (object_.keyInventory() != keys) {
            throw ManagedCloudAccountException("cloud_account_remote_response_invalid")
        }
        return object_
    }

    // Requires every key in requiredKeys; any extra key must be listed in optionalKeys.
    private fun exactNestedObject(
        parent: JSONObject,
        key: String,
        requiredKeys: Set<String>,
        optionalKeys: Set<String> = emptySet(),
    ): JSONObject {
        val nested = parent.getJSONObject(key)
        val inventory = nested.keyInventory()
        // For example, with inventory {a,b,c}, required {a,b} and optional {c}, the object passes;
        // {a,c} fails because b is missing.
        require(inventory.containsAll(requiredKeys) &&
            (inventory - requiredKeys).all { it in optionalKeys }
        ) { "response object carries an unexpected inventory" }
        return nested
    }

    private fun JSONObject.keyInventory(): Set<String> = buildSet {
        val iterator = keys()
        while (iterator.hasNext()) {
            add(iterator.next())
        }
    }

    /**
     * Only a value that org.json parsed as an Int passes; a Long-sized number or a decimal such as
     * 5.0 is rejected.
     */
    private fun JSONObject.exactInt(key: String): Int {
        val value = get(key)
        require(value is Int) { "response field is not an integer" }
        return value
    }

    /**
     * Accepts both integers and decimals, so 12 and 12.5 are valid. NaN, infinities and negatives
     * such as -1 are rejected.
     */
    private fun JSONObject.finiteSeconds(key: String): Double {
        val value = get(key)
        require(value is Number) { "response field is not a number" }
        val seconds = value.toDouble()
        require(seconds.isFinite() && seconds >= 0) { "response amount is out of range" }
        return seconds
    }

    private fun JSONObject.nullableFiniteSeconds(key: String): Double? =
        if (isNull(key)) null else finiteSeconds(key)

    private fun sameOriginHttpsUrl(candidate: String): String {
        val url = try {
            URL(candidate)
        } catch (error: Exception) {
            throw invalidResponse(error)
        }
        val expected = URL(origin)
        require(
            url.protocol == expected.protocol &&
                url.host == expected.host &&
                url.port == expected.port &&
                url.userInfo == null &&
                url.ref == null,
        ) { "verification url is not on the managed cloud origin" }
        // Returns the original string rather than a normalized form of the URL.
        return candidate
    }

    private fun invalidResponse(cause: Throwable): ManagedCloudAccountException {
        return ManagedCloudAccountException("cloud_account_remote_response_invalid", cause = cause)
    }

    /**
     * Status codes take precedence. Any other status depends on the body: a body of exactly
     * {"error":"expired_token"} means token_rejected, and a 500 with an HTML body fails to parse
     * and becomes remote_unavailable.
     */
    private fun mapCommonError(response: TransportResponse): ManagedCloudAccountException {
        val code = when (response.status) {
            401 -> "cloud_account_token_rejected"
            402, 403, 409 -> "cloud_account_allowance_unavailable"
            429 -> "cloud_account_rate_limited"
            else -> try {
                val object_ = JSONObject(response.body)
                if (object_.keyInventory() == setOf("error") && object_.getString("error") == "expired_token") {
                    "cloud_account_token_rejected"
                } else {
                    "cloud_account_remote_unavailable"
                }
            } catch (_: JSONException) {
                "cloud_account_remote_unavailable"
            }
        }
        return ManagedCloudAccountException(code)
    }

    /**
     * body holds at most 16,384 bytes and may be empty; retryAfterSeconds is null when the header
     * is absent or not an integer.
     */
    private class TransportResponse(
        val status: Int,
        val body: String,
        val retryAfterSeconds: Int?,
    )
}
