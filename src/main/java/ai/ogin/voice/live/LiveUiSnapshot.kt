/*
 * Holds one session's live UI state as an immutable value whose constructor throws
 * IllegalArgumentException for any field outside fixed bounds.
 */
package ai.ogin.voice.live

data class LiveUiSnapshot(
    val sessionId: String,
    val version: Long,
    val status: LiveUiStatus,
    val caption: String = "",
    val languageTag: String? = null,
    val queuedItems: Int = 0,
    val stableThroughUs: Long = 0
) {
    init {
        require(sessionId.matches(Regex("session-[0-9a-f]{32}")))
        require(version >= 0)
        require(caption.length <= MAX_CAPTION_CHARS)
        // Null is allowed; otherwise only lowercase subtags pass, such as en or pt-br, so en-US is
        // rejected.
        require(languageTag == null || languageTag.matches(LANGUAGE_TAG))
        require(queuedItems in 0..MAX_QUEUED_ITEMS)
        require(stableThroughUs >= 0)
    }

    companion object {
        const val MAX_CAPTION_CHARS = 8_000
        const val MAX_QUEUED_ITEMS = 4_096
        private val LANGUAGE_TAG = Regex("[a-z]{2,3}(?:-[a-z0-9]{2,8})*")
    }
}
