/*
 * Provider reply with ids, an accepted-work flag and transcript events, checked by
 * LiveProviderBoundary.
 */
package ai.ogin.voice.live

import ai.ogin.voice.mobilecore.LiveTranscriptEvent

data class LiveProviderResponse(
    val sessionId: String,
    val connectionAttemptId: String,
    val acceptedWork: Boolean,
    val events: List<LiveTranscriptEvent>,
)
