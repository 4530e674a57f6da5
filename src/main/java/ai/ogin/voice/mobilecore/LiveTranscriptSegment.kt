/*
 * Carries one transcript segment as an immutable value: id, cursor and revision counters, a span
 * in monotonic microseconds, text, stability and language.
 */
package ai.ogin.voice.mobilecore

public data class LiveTranscriptSegment(
    val segmentId: String,
    val cursor: Long,
    val revision: Long,
    val startMonotonicUs: Long,
    val endMonotonicUs: Long,
    val text: String,
    val stability: LiveSegmentStability,
    val language: LiveLanguageSignal,
) {
    public companion object {
        /**
         * Copies each same-named field from the event one to one, with no checks on the values or
         * on the order of start and end.
         */
        public fun fromEvent(event: LiveTranscriptEvent): LiveTranscriptSegment =
            LiveTranscriptSegment(
                segmentId = event.segmentId,
                cursor = event.cursor,
                revision = event.revision,
                startMonotonicUs = event.startMonotonicUs,
                endMonotonicUs = event.endMonotonicUs,
                text = event.text,
                stability = event.stability,
                language = event.language,
            )
    }
}
