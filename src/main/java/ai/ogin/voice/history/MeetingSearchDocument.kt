/*
 * Holds one meeting's searchable text with its identifiers, and rejects any value that breaks the
 * format rules below.
 */
package ai.ogin.voice.history

internal data class MeetingSearchDocument(
    val sessionId: String,
    val meetingId: String,
    val sourceFingerprintSha256: String,
    val searchableText: String,
    val updatedAtEpochMs: Long,
) {
    /**
     * Any failed check throws IllegalArgumentException. The session ID must be "session-" followed
     * by 32 lowercase hex digits, and the fingerprint must be 64 lowercase hex digits. The text
     * must already be in normalized form.
     */
    init {
        require(sessionId.matches(Regex("session-[0-9a-f]{32}")))
        require(MeetingLocalLink.isCanonicalMeetingId(meetingId))
        require(sourceFingerprintSha256.matches(Regex("[0-9a-f]{64}")))
        require(searchableText.isNotBlank() && searchableText.length <= MAX_SEARCHABLE_CHARS)
        require(searchableText == normalizeForSearch(searchableText))
        require(updatedAtEpochMs > 0L)
    }

    companion object {
        /**
         * The cap is counted in UTF-16 chars, not code points.
         */
        const val MAX_SEARCHABLE_CHARS: Int = 320_000
    }
}
