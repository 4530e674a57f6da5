/*
 * Converts voice interpretation preferences and snapshots to and from org.json objects. Keys are
 * snake_case, each document carries schema_version 1, a snapshot also carries a fixed kind, and
 * each reader demands exactly the key set its writer produces. Enums are stored as lowercase
 * names and matched back as LiveAssistantJson does, and null values as JSON null so that their
 * keys stay present.
 */
package ai.ogin.voice.interpretation

import ai.ogin.voice.history.db.nullableString
import ai.ogin.voice.liveinsights.LiveAssistantJson.enumFromWireName
import ai.ogin.voice.liveinsights.mapObjects
import ai.ogin.voice.mobilecore.wireValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Readers throw IllegalArgumentException on a wrong key set, schema or kind, and org.json getters
 * throw JSONException on a missing key or wrong type.
 */
internal object VoiceInterpretationJson {
    /**
     * Written into and required by snapshots only; preferences and capability objects carry no
     * kind.
     */
    private const val KIND = "ogin_android_voice_interpretation"

    /**
     * Rate and volume are written as given, with no range check here.
     */
    fun preferencesToJson(preferences: VoiceInterpretationPreferences): JSONObject =
        JSONObject().apply {
            put("schema_version", 1)
            put("enabled", preferences.enabled)
            put("paused", preferences.paused)
            // Putting a Kotlin null into org.json removes the key, which the exact key check in
            // the reader would then reject, so JSONObject.NULL is written instead.
            put("selected_voice_name", preferences.selectedVoiceName ?: JSONObject.NULL)
            put("speech_rate_percent", preferences.speechRatePercent)
            put("volume_percent", preferences.volumePercent)
            put("speaker_playback_allowed", preferences.speakerPlaybackAllowed)
        }

    fun preferencesFromJson(json: JSONObject): VoiceInterpretationPreferences {
        // The key set is checked before the schema; for example, an extra "pitch" key gives 8 keys
        // against the expected 7 and fails even at schema version 1.
        requireKeys(json, PREFERENCES_FIELDS, "voice preferences")
        require(json.getInt("schema_version") == 1) { "voice preferences schema is unsupported" }
        return VoiceInterpretationPreferences(
            enabled = json.getBoolean("enabled"),
            paused = json.getBoolean("paused"),
            selectedVoiceName = json.nullableString("selected_voice_name"),
            speechRatePercent = json.getInt("speech_rate_percent"),
            volumePercent = json.getInt("volume_percent"),
            speakerPlaybackAllowed = json.getBoolean("speaker_playback_allowed"),
        )
    }

    fun snapshotToJson(snapshot: VoiceInterpretationSnapshot): JSONObject =
        JSONObject().apply {
            put("schema_version", 1)
            put("kind", KIND)
            put("session_id", snapshot.sessionId)
            put("version", snapshot.version)
            put("status", snapshot.status.wireValue)
            // Preferences nest as their own object carrying their own schema_version, checked
            // again when read.
            put("preferences", preferencesToJson(snapshot.preferences))
            put("target_language_tag", snapshot.targetLanguageTag)
            put("capability", capabilityToJson(snapshot.capability))
            put("output_route", snapshot.outputRoute.wireValue)
            put("queued_count", snapshot.queuedCount)
            put("active_utterance_id", snapshot.activeUtteranceId ?: JSONObject.NULL)
            put("last_spoken_utterance_id", snapshot.lastSpokenUtteranceId ?: JSONObject.NULL)
            // IDs are written in list order and read back by index, so their order survives a
            // round trip.
            put("recent_utterance_ids", JSONArray().apply { snapshot.recentUtteranceIds.forEach { put(it) } })
            put("echo_warning", snapshot.echoWarning)
            put("reason_code", snapshot.reasonCode ?: JSONObject.NULL)
        }

    fun snapshotFromJson(json: JSONObject): VoiceInterpretationSnapshot {
        // Key set first, then schema version, then kind; nested preferences and capability are
        // checked when they are parsed.
        requireKeys(json, SNAPSHOT_FIELDS, "voice state")
        require(json.getInt("schema_version") == 1) { "voice state schema is unsupported" }
        require(json.getString("kind") == KIND) { "voice state kind is invalid" }
        val recent = json.getJSONArray("recent_utterance_ids")
        return VoiceInterpretationSnapshot(
            sessionId = json.getString("session_id"),
            version = json.getLong("version"),
            status = enumFromWireName<VoiceInterpretationStatus>(json.getString("status")),
            preferences = preferencesFromJson(json.getJSONObject("preferences")),
            targetLanguageTag = json.getString("target_language_tag"),
            capability = capabilityFromJson(json.getJSONObject("capability")),
            outputRoute = enumFromWireName<VoiceOutputRoute>(json.getString("output_route")),
            queuedCount = json.getInt("queued_count"),
            activeUtteranceId = json.nullableString("active_utterance_id"),
            lastSpokenUtteranceId = json.nullableString("last_spoken_utterance_id"),
            recentUtteranceIds = (0 until recent.length()).map(recent::getString),
            echoWarning = json.getBoolean("echo_warning"),
            reasonCode = json.nullableString("reason_code"),
        )
    }

    /**
     * Capability carries no schema_version, so its shape is guarded only by the key sets.
     */
    private fun capabilityToJson(capability: TextToSpeechCapabilitySnapshot): JSONObject =
        JSONObject().apply {
            put("status", capability.status.wireValue)
            put("target_language_tag", capability.targetLanguageTag)
            put("voices", JSONArray().apply {
                capability.voices.forEach { voice ->
                    put(JSONObject().apply {
                        put("name", voice.name)
                        put("label", voice.label)
                        put("language_tag", voice.languageTag)
                    })
                }
            })
            put("selected_voice_name", capability.selectedVoiceName ?: JSONObject.NULL)
            put("reason_code", capability.reasonCode ?: JSONObject.NULL)
        }

    /**
     * Each voice object must also have exactly its three keys, checked inside mapObjects.
     */
    private fun capabilityFromJson(json: JSONObject): TextToSpeechCapabilitySnapshot {
        requireKeys(json, CAPABILITY_FIELDS, "voice capability")
        return TextToSpeechCapabilitySnapshot(
            status = enumFromWireName<TextToSpeechCapabilityStatus>(json.getString("status")),
            targetLanguageTag = json.getString("target_language_tag"),
            voices = json.getJSONArray("voices").mapObjects { voice ->
                requireKeys(voice, VOICE_FIELDS, "voice option")
                TextToSpeechVoiceOption(
                    name = voice.getString("name"),
                    label = voice.getString("label"),
                    languageTag = voice.getString("language_tag"),
                )
            },
            selectedVoiceName = json.nullableString("selected_voice_name"),
            reasonCode = json.nullableString("reason_code"),
        )
    }

    /**
     * Sets are compared, so key order does not matter and a missing key fails the same way as an
     * extra one; the message names the label, not the key.
     */
    private fun requireKeys(json: JSONObject, expected: Set<String>, label: String) {
        require(json.keys().asSequence().toSet() == expected) { "$label field inventory is invalid" }
    }

    /**
     * Must list exactly the keys preferencesToJson puts; a new field has to be added to both, or
     * every document written afterwards is refused.
     */
    private val PREFERENCES_FIELDS = setOf(
        "schema_version", "enabled", "paused", "selected_voice_name", "speech_rate_percent",
        "volume_percent", "speaker_playback_allowed",
    )
    /**
     * Fifteen keys, matching snapshotToJson's puts one for one.
     */
    private val SNAPSHOT_FIELDS = setOf(
        "schema_version", "kind", "session_id", "version", "status", "preferences",
        "target_language_tag", "capability", "output_route", "queued_count", "active_utterance_id",
        "last_spoken_utterance_id", "recent_utterance_ids", "echo_warning", "reason_code",
    )
    /**
     * Must match capabilityToJson's five keys.
     */
    private val CAPABILITY_FIELDS = setOf(
        "status", "target_language_tag", "voices", "selected_voice_name", "reason_code",
    )
    /**
     * Must match the three keys written for each voice option.
     */
    private val VOICE_FIELDS = setOf("name", "label", "language_tag")
}
