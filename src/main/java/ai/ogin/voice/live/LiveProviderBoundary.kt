/*
 * Checks a provider response against the expected session and connection attempt, the
 * accepted-work flag, caps on event count and total text, and the end of committed audio. It then
 * returns the events unchanged.
 */
package ai.ogin.voice.live

import ai.ogin.voice.mobilecore.LiveTranscriptEvent

/**
 * Validates provider responses. Rejection is all-or-nothing: a response is either returned whole or
 * rejected with an exception.
 */
object LiveProviderBoundary {
    private const val MAX_EVENTS_PER_RESPONSE = 256
    private const val MAX_TEXT_CHARS_PER_RESPONSE = 256_000

    fun validate(
        response: LiveProviderResponse,
        expectedSessionId: String,
        expectedConnectionAttemptId: String,
        maxCommittedEndUs: Long,
    ): List<LiveTranscriptEvent> {
        // Each require throws IllegalArgumentException with its message, so the first failing
        // check ends validation.
        require(response.sessionId == expectedSessionId) {
            "provider session does not match"
        }
        require(response.connectionAttemptId == expectedConnectionAttemptId) {
            "provider connection attempt does not match"
        }
        require(response.acceptedWork) {
            "provider did not accept work"
        }
        require(response.events.size <= MAX_EVENTS_PER_RESPONSE) {
            "provider event batch is oversized"
        }
        // Lengths are counted in UTF-16 chars and summed over all events, so every event draws on
        // one shared budget.
        require(response.events.sumOf { event -> event.text.length } <= MAX_TEXT_CHARS_PER_RESPONSE) {
            "provider transcript batch is oversized"
        }
        // An event ending exactly at maxCommittedEndUs passes; one ending later is rejected.
        require(response.events.all { event -> event.endMonotonicUs <= maxCommittedEndUs }) {
            "provider event exceeds committed audio"
        }
        return response.events
    }
}
