/*
 * Holds one validated revision of a live transcript segment together with its SHA-256 fingerprint.
 * The init block must stay above the fingerprint property because Kotlin runs initializers in
 * declaration order.
 */
package ai.ogin.voice.mobilecore

/**
 * Immutable revision of a LIVE transcript segment.
 *
 * [fingerprintSha256] is a canonical SHA-256 over all fields of the event, computed after the
 * fields have been validated.
 */
public data class LiveTranscriptEvent(
    val eventId: String,
    val segmentId: String,
    val cursor: Long,
    val revision: Long,
    val startMonotonicUs: Long,
    val endMonotonicUs: Long,
    val text: String,
    val stability: LiveSegmentStability,
    val language: LiveLanguageSignal = LiveLanguageSignal.UNKNOWN,
) {
    init {
        requirePortableId("live event id", eventId)
        requirePortableId("live segment id", segmentId)
        // Cursor and revision both start at 1, and zero is rejected.
        require(cursor > 0) { "live cursor must be positive" }
        require(revision > 0) { "live revision must be positive" }
        require(startMonotonicUs >= 0) { "segment start cannot be negative" }
        // The check is strictly greater, so a segment with start 500 and end 500 is rejected.
        require(endMonotonicUs > startMonotonicUs) { "segment end must follow its start" }
        // Length counts UTF-16 chars, and 32768 is an inclusive cap.
        require(text.isNotBlank() && text.length <= 32768) {
            "live segment text must be non-blank and bounded"
        }
    }

    /**
     * The version string is hashed first, and the language contributes both its status and its
     * tag.
     */
    val fingerprintSha256: String = CanonicalSha256.of(
        "ogin.mobile.live_transcript_event.v1",
        eventId,
        segmentId,
        cursor,
        revision,
        startMonotonicUs,
        endMonotonicUs,
        text,
        stability.wireValue,
        language.status.wireValue,
        language.languageTag,
    )
}
