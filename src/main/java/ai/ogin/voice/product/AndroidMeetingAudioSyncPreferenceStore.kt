/*
 * Saves each meeting's audio sync choice in private SharedPreferences, keyed by meeting id and
 * storing the wire name. load and save throw IllegalArgumentException for any id that is not
 * lowercase UUID version 7 text. A meeting with nothing saved loads as TEXT_HISTORY_ONLY.
 */
package ai.ogin.voice.product

import android.content.Context
import android.content.SharedPreferences

class AndroidMeetingAudioSyncPreferenceStore(
    context: Context,
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(meetingId: String): AndroidMeetingAudioSyncChoice {
        require(MEETING_ID.matches(meetingId))
        return AndroidMeetingAudioSyncChoice.fromWireName(
            preferences.getString(meetingId, null),
        )
    }

    fun save(
        meetingId: String,
        choice: AndroidMeetingAudioSyncChoice,
    ): Boolean {
        require(MEETING_ID.matches(meetingId))
        // commit writes synchronously and returns whether the write succeeded.
        return preferences.edit()
            .putString(meetingId, choice.wireName)
            .commit()
    }

    private companion object {
        const val PREFERENCES_NAME = "meeting_audio_sync_policy_v1"

        val MEETING_ID = Regex(
            "[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}",
        )
    }
}
