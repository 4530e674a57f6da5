/*
 * Values shared by the transport and the session record: the accepted access token form (an
 * RFC 6750 bearer token of bounded length), the bounds of a server's retry hint, and the reasons a
 * server may give for cloud transcription being unavailable.
 */
package ai.ogin.voice.account

internal object ManagedCloudContract {
    val ACCESS_TOKEN_PATTERN = Regex("[A-Za-z0-9._~+/-]{20,2048}=*")

    /** An absent hint gives defaultSeconds; any hint is kept within 1 to 30 seconds. */
    fun clampRetryAfterSeconds(retryAfterSeconds: Int?, defaultSeconds: Int): Int =
        (retryAfterSeconds ?: defaultSeconds).coerceIn(1, 30)
}

internal val CLOUD_TRANSCRIPTION_UNAVAILABLE_REASONS: Set<String> = setOf("not_configured", "allowance_exhausted")
