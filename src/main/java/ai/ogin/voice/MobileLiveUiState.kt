/*
 * Immutable live-caption snapshot that is validated on construction, so an out-of-range field
 * throws IllegalArgumentException. NOT_CONFIGURED is the all-defaults instance.
 */
package ai.ogin.voice

/** Bounded local LIVE caption state. */
data class MobileLiveUiState(
    val sessionId: String? = null,
    val status: MobileLiveStatus = MobileLiveStatus.NOT_CONFIGURED,
    val caption: String = "",
    val languageTag: String? = null,
    val queuedItems: Int = 0
) {
    init {
        // A non-null id must be "session-" followed by exactly 32 lowercase hex digits.
        require(sessionId == null || sessionId.matches(Regex("session-[0-9a-f]{32}")))
        require(caption.length <= 8000) {
            "LIVE caption preview must remain bounded"
        }
        require(languageTag == null ||
                languageTag.matches(Regex("[a-z]{2,3}(?:-[a-z0-9]{2,8})*")))
        require(queuedItems in 0..4096)
    }

    companion object {
        val NOT_CONFIGURED = MobileLiveUiState()
    }
}
