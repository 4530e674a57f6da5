/*
 * Holds a share subject, body text and device-local meeting link.
 */
package ai.ogin.voice.history

import java.net.URI

internal data class MeetingSharePayload(
    val subject: String,
    val text: String,
    val localMeetingUri: URI,
)
