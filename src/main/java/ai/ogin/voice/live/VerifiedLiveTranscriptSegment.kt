/*
 * Defines one immutable transcript segment. Its constructor rejects malformed ids, a non-positive
 * revision, an empty or reversed time range, blank or oversized text, and a digest that does not
 * match the text.
 */
package ai.ogin.voice.live

import ai.ogin.voice.history.db.sha256

/** A committed transcript segment whose text is checked against its SHA-256 digest. */
data class VerifiedLiveTranscriptSegment(
    val segmentId: String,
    val revision: Long,
    val startMonotonicUs: Long,
    val endMonotonicUs: Long,
    val text: String,
    val textSha256: String,
) {
    init {
        // Ids are 1 to 96 characters long and must start with a letter or digit.
        require(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,95}").matches(segmentId))
        require(revision > 0)
        // Equal start and end, such as 5 and 5, fail.
        require(startMonotonicUs >= 0 && endMonotonicUs > startMonotonicUs)
        require(text.isNotBlank() && text.length <= 32_768)
        // The hash is taken over the UTF-8 bytes of the text.
        require(textSha256 == sha256(text.toByteArray(Charsets.UTF_8)))
    }
}
