/*
 * Stand-in for the managed cloud sign-in service, which is not rebuilt here: a small HTTP server on
 * 127.0.0.1 that speaks the four endpoints that HttpManagedCloudTransport calls (device
 * authorization with an S256 challenge, token polling, revocation, and the account with its cloud
 * transcription usage) and serves its own verification page. Opening
 * /desktop/verify?user_code=CODE approves that pairing; adding &decision=deny refuses it. Its
 * account is unpaid: a PLUS plan with no allowance, which the app reads as not eligible for cloud
 * transcription. Nothing but a test sets `usage` otherwise. Started by a test, or alone by `main`
 * (see the README).
 */
package ai.ogin.voice.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ManagedCloudStandIn(
    port: Int = 0,
    private val intervalSeconds: Int = 5,
    private val accountEmail: String = "user@standin.invalid",
    private val accountDisplayName: String = "Stand-in User",
) : AutoCloseable {
    /** A plan and its period's figures in seconds; allowanceSeconds is null for the unmetered UP plan. */
    class Usage(val plan: String, val allowanceSeconds: Double?, val usedSeconds: Double)

    @Volatile
    var usage = Usage("PLUS", 0.0, 0.0)

    private class Pairing(val deviceCode: String, val userCode: String, val challenge: String, val expiresAtMs: Long) {
        @Volatile
        var decision: String? = null
    }

    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val tokenExpiries = ConcurrentHashMap<String, Long>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    val origin: String
        get() = "http://127.0.0.1:${server.address.port}"

    /** Tokens issued and neither revoked nor expired. */
    val activeTokens: Set<String>
        get() = tokenExpiries.filterValues { it > System.currentTimeMillis() }.keys

    init {
        route("POST", "/api/auth/desktop/device", ::startAuthorization)
        route("POST", "/api/auth/desktop/token", ::pollToken)
        route("POST", "/api/auth/desktop/revoke", ::revoke)
        route("GET", "/api/desktop/v1/account", ::account)
        route("GET", "/desktop/verify", ::verify)
        server.start()
    }

    override fun close() = server.stop(0)

    private class Reply(val status: Int, val body: String, val type: String = "application/json", val retryAfter: Int? = null)

    private fun route(method: String, path: String, handler: (HttpExchange) -> Reply) {
        server.createContext(path) { exchange ->
            exchange.use {
                val reply = when {
                    exchange.requestURI.path != path -> error(404, "not_found")
                    exchange.requestMethod != method -> error(405, "method_not_allowed")
                    else -> try {
                        handler(exchange)
                    } catch (_: Exception) {
                        error(400, "invalid_request")
                    }
                }
                val bytes = reply.body.toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("content-type", reply.type)
                reply.retryAfter?.let { exchange.responseHeaders.add("retry-after", it.toString()) }
                exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        }
    }

    private fun startAuthorization(exchange: HttpExchange): Reply {
        val request = jsonBody(exchange)
        val challenge = request.getString("codeChallenge")
        if (request.length() != 2 || request.getString("codeChallengeMethod") != "S256" ||
            !Regex("[A-Za-z0-9_-]{43}").matches(challenge)
        ) {
            return error(400, "invalid_request")
        }
        val pairing = Pairing(randomToken(), userCode(), challenge, System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000L)
        pairings[pairing.deviceCode] = pairing
        // The verification address is on the origin the client used, as the client requires.
        val verificationUri = "http://${exchange.requestHeaders.getFirst("host") ?: origin.removePrefix("http://")}/desktop/verify"
        return Reply(
            201,
            JSONObject()
                .put("deviceCode", pairing.deviceCode)
                .put("expiresIn", EXPIRES_IN_SECONDS)
                .put("interval", intervalSeconds)
                .put("userCode", pairing.userCode)
                .put("verificationUri", verificationUri)
                .put("verificationUriComplete", "$verificationUri?user_code=${pairing.userCode}")
                .toString(),
        )
    }

    private fun pollToken(exchange: HttpExchange): Reply {
        val request = jsonBody(exchange)
        val pairing = pairings[request.getString("deviceCode")] ?: return error(400, "invalid_grant")
        if (System.currentTimeMillis() >= pairing.expiresAtMs) {
            pairings.remove(pairing.deviceCode)
            return error(400, "expired_token")
        }
        when (pairing.decision) {
            null -> return error(400, "authorization_pending", retryAfter = intervalSeconds)
            DENY -> {
                pairings.remove(pairing.deviceCode)
                return error(400, "access_denied")
            }
        }
        if (base64Url(sha256(request.getString("codeVerifier").toByteArray(Charsets.US_ASCII))) != pairing.challenge) {
            return error(400, "invalid_grant")
        }
        pairings.remove(pairing.deviceCode)
        val token = randomToken()
        tokenExpiries[token] = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L
        return Reply(
            200,
            JSONObject().put("accessToken", token).put("expiresIn", TOKEN_LIFETIME_SECONDS).put("tokenType", "Bearer").toString(),
        )
    }

    private fun revoke(exchange: HttpExchange): Reply {
        val token = bearer(exchange) ?: return error(401, "invalid_token")
        // Revoking an unknown or already revoked token succeeds too (RFC 7009).
        tokenExpiries.remove(token)
        return Reply(200, JSONObject().put("ok", true).toString())
    }

    private fun account(exchange: HttpExchange): Reply {
        val token = bearer(exchange)
        if (token == null || token !in activeTokens) return error(401, "invalid_token")
        val current = usage
        val remaining = current.allowanceSeconds?.let { maxOf(0.0, it - current.usedSeconds) }
        val available = remaining == null || remaining > 0.0
        val month = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1)
        val usageJson = JSONObject()
            .put("allowance", current.allowanceSeconds ?: JSONObject.NULL)
            .put("configured", true)
            .put("periodEnd", "${month.plusMonths(1)}T00:00:00Z")
            .put("periodStart", "${month}T00:00:00Z")
            .put("plan", current.plan)
            .put("remaining", remaining ?: JSONObject.NULL)
            .put("reserved", 0)
            .put("unit", "seconds")
            .put("used", current.usedSeconds)
            .put("finalTranscriptionAvailable", available)
            .put("unavailableReason", if (available) JSONObject.NULL else "allowance_exhausted")
        val accountJson = JSONObject()
            .put("avatarUrl", JSONObject.NULL)
            .put("displayName", accountDisplayName)
            .put("email", accountEmail)
        return Reply(200, JSONObject().put("account", accountJson).put("cloudTranscription", usageJson).toString())
    }

    private fun verify(exchange: HttpExchange): Reply {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val pairing = pairings.values.firstOrNull {
            it.userCode == query["user_code"] && System.currentTimeMillis() < it.expiresAtMs && it.decision == null
        } ?: return Reply(404, page("This code is unknown, expired or already answered."), HTML)
        pairing.decision = if (query["decision"] == DENY) DENY else APPROVE
        return Reply(200, page(if (pairing.decision == DENY) "Sign-in refused for code ${pairing.userCode}." else "Sign-in approved for code ${pairing.userCode}; the app completes it by itself."), HTML)
    }

    private fun jsonBody(exchange: HttpExchange) = JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    private fun error(status: Int, code: String, retryAfter: Int? = null) =
        Reply(status, JSONObject().put("error", code).toString(), retryAfter = retryAfter)

    private fun page(text: String) = "<!doctype html><title>Sign-in stand-in</title><p>$text</p>"

    private fun randomToken(): String = base64Url(ByteArray(32).also(random::nextBytes))

    private fun userCode(): String =
        (1..8).map { USER_CODE_ALPHABET[random.nextInt(USER_CODE_ALPHABET.length)] }.joinToString("").chunked(4).joinToString("-")

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private companion object {
        const val EXPIRES_IN_SECONDS = 600
        const val TOKEN_LIFETIME_SECONDS = 3600
        const val APPROVE = "approve"
        const val DENY = "deny"
        const val HTML = "text/html; charset=utf-8"
        // Consonants only, as device-flow user codes use, so no word or look-alike digit appears.
        const val USER_CODE_ALPHABET = "BCDFGHJKLMNPQRSTVWXZ"
    }
}

/** Runs the stand-in alone: the first argument is the port (8765 if none). */
fun main(args: Array<String>) {
    val standIn = ManagedCloudStandIn(port = args.firstOrNull()?.toInt() ?: 8765)
    println("Managed cloud sign-in stand-in on ${standIn.origin}")
    println("Approve a pairing by opening ${standIn.origin}/desktop/verify?user_code=<the code the app shows>")
}
