/*
 * Builds the device-local link to one meeting and checks meeting IDs for it. The link names the
 * meeting only; it is not a cloud URL and opens nothing outside this device.
 */
package ai.ogin.voice.history

import ai.ogin.voice.history.db.MeetingRow

import java.net.URI

object MeetingLocalLink {
    private const val SCHEME = "ogin-voice"

    /** Lowercase UUID version 7 with the RFC 4122 variant, as MeetingHistoryRecord requires. */
    fun isCanonicalMeetingId(value: String): Boolean = MeetingRow.MEETING_ID_PATTERN.matches(value)

    fun create(meetingId: String): URI {
        require(isCanonicalMeetingId(meetingId)) { "meeting id is not canonical" }
        return URI(SCHEME, "meeting", "/$meetingId", null)
    }
}
