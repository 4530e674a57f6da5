/*
 * Builds the device-local link to one meeting and checks meeting IDs for it. The link names the
 * meeting only; it is not a cloud URL and opens nothing outside this device.
 */
package ai.ogin.voice.history

import java.net.URI

object MeetingLocalLink {
    private const val SCHEME = "ogin-voice"
    private val MEETING_ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")

    /** Lowercase UUID version 7 with the RFC 4122 variant, as MeetingHistoryRecord requires. */
    fun isCanonicalMeetingId(value: String): Boolean = MEETING_ID.matches(value)

    fun create(meetingId: String): URI {
        require(isCanonicalMeetingId(meetingId)) { "meeting id is not canonical" }
        return URI(SCHEME, "meeting", "/$meetingId", null)
    }
}
