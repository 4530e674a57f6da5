/*
 * Holds one timed transcript segment and rejects bad times, blank or oversize text, and malformed
 * language tags at construction.
 */
package ai.ogin.voice.finalresults

import ai.ogin.voice.mobilecore.requirePortableId

data class FinalTranscriptSegment(
    val segmentId: String,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val languageTag: String
) {
    init {
        requirePortableId("segment id", segmentId)
        // endMs must be strictly greater, so zero-length segments fail.
        require(startMs >= 0 && endMs > startMs)
        require(text.isNotBlank() && text.length <= MAX_SEGMENT_CHARS)
        require(languageTag.matches(Regex("""[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8})*""")))
    }

    companion object {
        const val MAX_SEGMENT_CHARS = 32768
    }
}
