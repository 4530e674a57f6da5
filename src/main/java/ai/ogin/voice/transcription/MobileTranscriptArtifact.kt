/*
 * Describes a mobile preview transcript tied to one capture session, one meeting and one source
 * audio hash, and converts it to and from a fixed JSON contract. The constructor enforces every
 * field format, so any instance, whether built directly or through fromJson, is already valid.
 * fromJson adds checks on the constant marker fields that toJson always writes, such as kind and
 * engine, so only documents of exactly this shape round-trip.
 */
package ai.ogin.voice.transcription

import org.json.JSONObject

data class MobileTranscriptArtifact(
    val sessionId: String,
    val meetingId: String,
    val sourceAudioSha256: String,
    val text: String,
    val locale: String,
    val createdAtEpochMs: Long) {
    init {
        // Requires "session-" followed by 32 lowercase hex characters. meetingId must be a
        // lowercase UUID with version digit 7 and variant 8 to b. The audio hash must be 64
        // lowercase hex characters, the length of a hex SHA-256 digest.
        require(sessionId.matches(Regex("session-[0-9a-f]{32}")))
        require(meetingId.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")))
        require(sourceAudioSha256.matches(Regex("[0-9a-f]{64}")))
        require(text.isNotBlank() && text.length <= MAX_TRANSCRIPT_CHARS)
        // Requires a two- or three-letter lowercase language tag and a two-letter uppercase
        // region, for example "ja-JP".
        require(locale.matches(Regex("[a-z]{2,3}-[A-Z]{2}")))
        require(createdAtEpochMs > 0)
    }

    /**
     * The constant fields mark the transcript as an on-device mobile preview and never a desktop
     * final. fromJson rejects any document where these values differ.
     */
    fun toJson() = JSONObject().apply {
        put("schema_version", 1)
        put("kind", "ogin_android_mobile_preview")
        put("revision_kind", "mobile_preview")
        put("desktop_final_equivalent", false)
        put("engine", "android_on_device_speech_recognizer")
        put("session_id", sessionId)
        put("meeting_id", meetingId)
        put("source_audio_sha256", sourceAudioSha256)
        put("locale", locale)
        put("created_at_epoch_ms", createdAtEpochMs)
        put("text", text)
    }

    companion object {
        const val MAX_TRANSCRIPT_CHARS = 200_000

        fun fromJson(json: JSONObject): MobileTranscriptArtifact {
            // The artifact must carry exactly the contract's fields, no more and no fewer.
            require(json.keys().asSequence().toSet() == setOf(
                "schema_version", "kind", "revision_kind", "desktop_final_equivalent", "engine",
                "session_id", "meeting_id", "source_audio_sha256", "locale",
                "created_at_epoch_ms", "text")) { "mobile transcript fields do not match the contract" }
            // The getX calls throw JSONException when a key has the wrong type. The remaining
            // field formats are checked again by the constructor's init block.
            require(json.getInt("schema_version") == 1)
            require(json.getString("kind") == "ogin_android_mobile_preview")
            require(json.getString("revision_kind") == "mobile_preview")
            require(json.getBoolean("desktop_final_equivalent").not())
            require(json.getString("engine") == "android_on_device_speech_recognizer")
            val sessionId = json.getString("session_id")
            val meetingId = json.getString("meeting_id")
            val sourceAudioSha256 = json.getString("source_audio_sha256")
            val locale = json.getString("locale")
            val createdAtEpochMs = json.getLong("created_at_epoch_ms")
            val text = json.getString("text")
            return MobileTranscriptArtifact(sessionId, meetingId, sourceAudioSha256, text, locale, createdAtEpochMs)
        }
    }
}
