/*
 * Holds one quoted excerpt from a specific revision of an assistant source segment, with that
 * segment's time range and text hash, so an insight can point back to exact source text. Every
 * field is checked when the object is built, and fromStableSource fills the fields by copying them
 * from a segment.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireSessionId
import ai.ogin.voice.mobilecore.requireSha256

data class LiveEvidenceReference(
    val sessionId: String,
    val sourceLiveVersion: Long,
    val sourceSegmentId: String,
    val sourceSegmentRevision: Long,
    val startMonotonicUs: Long,
    val endMonotonicUs: Long,
    val sourceTextSha256: String,
    val quote: String,
) {
    /**
     * These checks run for every instance, including ones made with copy(), so no reference can
     * hold a zero or negative LIVE version or revision.
     */
    init {
        requireSessionId(sessionId)
        require(sourceLiveVersion > 0L) { "evidence LIVE version must be positive" }
        requirePortableId("evidence source segment id", sourceSegmentId)
        require(sourceSegmentRevision > 0L) { "evidence source revision must be positive" }
        requireTimeRange(startMonotonicUs, endMonotonicUs)
        requireSha256("evidence source text sha256", sourceTextSha256)
        requireSafeText("evidence quote", quote, MAX_QUOTE_CHARS)
    }

    companion object {
        const val MAX_QUOTE_CHARS = 1_024

        /**
         * The default quote is the first 1,024 characters of the source text, so it always passes
         * the containment check below; a quote the caller passes in must appear somewhere in the
         * text.
         */
        fun fromStableSource(
            source: LiveAssistantSourceSegment,
            quote: String = source.text.take(MAX_QUOTE_CHARS),
        ): LiveEvidenceReference {
            // A segment whose stability is anything other than STABLE is rejected with
            // IllegalArgumentException before any field is read.
            require(source.stability == LiveSourceStability.STABLE) {
                "evidence requires a stable source segment"
            }
            require(source.text.contains(quote)) { "evidence quote is not present in source text" }
            return LiveEvidenceReference(
                sessionId = source.sessionId,
                sourceLiveVersion = source.liveVersion,
                sourceSegmentId = source.segmentId,
                sourceSegmentRevision = source.revision,
                startMonotonicUs = source.startMonotonicUs,
                endMonotonicUs = source.endMonotonicUs,
                sourceTextSha256 = source.textSha256,
                quote = quote,
            )
        }
    }
}
