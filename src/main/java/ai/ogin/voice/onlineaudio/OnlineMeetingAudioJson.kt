/*
 * Converts online meeting audio snapshots, playback chunk provenance and audio-only import
 * provenance to and from org.json objects. Each reader demands exactly the key set its writer
 * produces, schema version 1 and the fixed kind; enums are stored as lowercase names and absent
 * values as JSON null, so every key stays present.
 */
package ai.ogin.voice.onlineaudio

import ai.ogin.voice.history.db.nullableLong
import ai.ogin.voice.history.db.nullableString
import java.util.Locale
import org.json.JSONObject

/**
 * Three documents share this object: the snapshot, the playback chunk provenance and the import
 * sidecar. Each reader checks the exact key set first, then schema_version and kind, and only then
 * reads fields. A document with an extra, missing or renamed key is therefore rejected with
 * IllegalArgumentException before any value is parsed.
 */
internal object OnlineMeetingAudioJson {
    /**
     * The kind values differ, so a document of one type cannot be read as another even if its keys
     * happened to match.
     */
    private const val SNAPSHOT_KIND = "ogin_android_online_meeting_audio"
    private const val PROVENANCE_KIND = "ogin_android_playback_pcm_chunk"
    private const val IMPORT_PROVENANCE_KIND = "ogin_android_audio_only_import"

    /**
     * Absent values are written as JSONObject.NULL rather than Kotlin null. org.json's put with a
     * null value removes the key, and the reader's key-set check would then reject the document.
     */
    fun snapshotToJson(snapshot: OnlineMeetingAudioSnapshot) = JSONObject().apply {
        put("schema_version", 1)
        put("kind", SNAPSHOT_KIND)
        put("session_id", snapshot.sessionId)
        put("version", snapshot.version)
        put("api_level", snapshot.apiLevel)
        // Enums go out through wireName, so ROUTE_LOST is stored as route_lost. enumFromWireName
        // reverses this on read.
        put("live_status", snapshot.liveStatus.wireName())
        put("live_reason_code", snapshot.liveReasonCode ?: JSONObject.NULL)
        put("consent_epoch_ms", snapshot.consentEpochMs ?: JSONObject.NULL)
        put("capture_started_epoch_ms", snapshot.captureStartedEpochMs ?: JSONObject.NULL)
        put("capture_ended_epoch_ms", snapshot.captureEndedEpochMs ?: JSONObject.NULL)
        put("live_chunk_count", snapshot.liveChunkCount)
        put("live_pcm_byte_count", snapshot.livePcmByteCount)
        put("sample_rate_hz", snapshot.sampleRateHz ?: JSONObject.NULL)
        put("channel_count", snapshot.channelCount ?: JSONObject.NULL)
        put("import_status", snapshot.importStatus.wireName())
        put("import_reason_code", snapshot.importReasonCode ?: JSONObject.NULL)
        // The artifact is nested as a plain six-key object without schema_version or kind. On
        // read, artifactFromJson checks it against ARTIFACT_FIELDS.
        put("imported_artifact", snapshot.importedArtifact?.let(::artifactToJson) ?: JSONObject.NULL)
        put("video_persisted", snapshot.videoPersisted)
    }

    fun snapshotFromJson(json: JSONObject): OnlineMeetingAudioSnapshot {
        // Set equality ignores key order but not extras: a snapshot with one more key than
        // SNAPSHOT_FIELDS fails here, even if every expected value is valid.
        require(json.keys().asSequence().toSet() == SNAPSHOT_FIELDS) { "online meeting audio field inventory is invalid" }
        require(json.getInt("schema_version") == 1) { "online meeting audio schema is unsupported" }
        require(json.getString("kind") == SNAPSHOT_KIND) { "online meeting audio kind is invalid" }
        // Sample rate and channel count are read as longs and narrowed with Math.toIntExact. That
        // call throws ArithmeticException for a value outside Int range, such as 3000000000,
        // instead of wrapping it.
        return OnlineMeetingAudioSnapshot(
            sessionId = json.getString("session_id"),
            version = json.getLong("version"),
            apiLevel = json.getInt("api_level"),
            liveStatus = enumFromWireName<PlaybackLiveStatus>(json.getString("live_status")),
            liveReasonCode = json.nullableString("live_reason_code"),
            consentEpochMs = json.nullableLong("consent_epoch_ms"),
            captureStartedEpochMs = json.nullableLong("capture_started_epoch_ms"),
            captureEndedEpochMs = json.nullableLong("capture_ended_epoch_ms"),
            liveChunkCount = json.getInt("live_chunk_count"),
            livePcmByteCount = json.getLong("live_pcm_byte_count"),
            sampleRateHz = json.nullableLong("sample_rate_hz")?.let(Math::toIntExact),
            channelCount = json.nullableLong("channel_count")?.let(Math::toIntExact),
            importStatus = enumFromWireName<PlaybackImportStatus>(json.getString("import_status")),
            importReasonCode = json.nullableString("import_reason_code"),
            importedArtifact = if (json.isNull("imported_artifact")) {
                null
            } else {
                // isNull also covers a missing key, but the key-set check has already required
                // this key. So only an explicit JSON null yields no artifact; any other value must
                // be an object with exactly the artifact keys.
                artifactFromJson(json.getJSONObject("imported_artifact"))
            },
            videoPersisted = json.getBoolean("video_persisted"),
        )
    }

    /**
     * Every provenance field is required, so no JSONObject.NULL appears here and the reader uses
     * only the non-null getters.
     */
    fun provenanceToJson(provenance: PlaybackPcmChunkProvenance) = JSONObject().apply {
        put("schema_version", 1)
        put("kind", PROVENANCE_KIND)
        put("session_id", provenance.sessionId)
        put("sequence", provenance.sequence)
        put("file_name", provenance.fileName)
        put("byte_count", provenance.byteCount)
        put("frame_count", provenance.frameCount)
        put("start_offset_us", provenance.startOffsetUs)
        put("wall_clock_epoch_ms", provenance.wallClockEpochMs)
        put("sha256", provenance.sha256)
        put("sample_rate_hz", provenance.sampleRateHz)
        put("channel_count", provenance.channelCount)
        put("encoding", provenance.encoding)
        put("source", provenance.source)
        put("consent_epoch_ms", provenance.consentEpochMs)
        put("video_persisted", provenance.videoPersisted)
    }

    /**
     * Applies the same three checks as the snapshot reader, against the 16 keys in
     * PROVENANCE_FIELDS.
     */
    fun provenanceFromJson(json: JSONObject): PlaybackPcmChunkProvenance {
        require(json.keys().asSequence().toSet() == PROVENANCE_FIELDS) { "playback provenance field inventory is invalid" }
        require(json.getInt("schema_version") == 1) { "playback provenance schema is unsupported" }
        require(json.getString("kind") == PROVENANCE_KIND) { "playback provenance kind is invalid" }
        return PlaybackPcmChunkProvenance(
            sessionId = json.getString("session_id"),
            sequence = json.getLong("sequence"),
            fileName = json.getString("file_name"),
            byteCount = json.getLong("byte_count"),
            frameCount = json.getLong("frame_count"),
            startOffsetUs = json.getLong("start_offset_us"),
            wallClockEpochMs = json.getLong("wall_clock_epoch_ms"),
            sha256 = json.getString("sha256"),
            sampleRateHz = json.getInt("sample_rate_hz"),
            channelCount = json.getInt("channel_count"),
            encoding = json.getString("encoding"),
            source = json.getString("source"),
            consentEpochMs = json.getLong("consent_epoch_ms"),
            videoPersisted = json.getBoolean("video_persisted"),
        )
    }

    /**
     * The sidecar beside an imported audio file: the artifact's fields plus the type the picked
     * document declared.
     */
    fun importProvenanceToJson(
        artifact: AudioOnlyImportArtifact,
        inputMimeType: String,
        importedAtEpochMs: Long,
    ) = artifactToJson(artifact).apply {
        // Starting from artifactToJson's six keys, this adds three more and overwrites
        // imported_at_epoch_ms, since put replaces an existing key. The sidecar therefore has nine
        // keys and carries the importedAtEpochMs argument rather than the artifact's own value.
        put("schema_version", 1)
        put("kind", IMPORT_PROVENANCE_KIND)
        put("input_mime_type", inputMimeType)
        put("imported_at_epoch_ms", importedAtEpochMs)
    }

    private fun artifactToJson(artifact: AudioOnlyImportArtifact) = JSONObject().apply {
        put("file_name", artifact.fileName)
        put("byte_count", artifact.byteCount)
        put("sha256", artifact.sha256)
        put("audio_mime_type", artifact.audioMimeType)
        put("imported_at_epoch_ms", artifact.importedAtEpochMs)
        put("video_persisted", artifact.videoPersisted)
    }

    private fun artifactFromJson(json: JSONObject): AudioOnlyImportArtifact {
        require(json.keys().asSequence().toSet() == ARTIFACT_FIELDS) { "imported artifact field inventory is invalid" }
        return AudioOnlyImportArtifact(
            fileName = json.getString("file_name"),
            byteCount = json.getLong("byte_count"),
            sha256 = json.getString("sha256"),
            audioMimeType = json.getString("audio_mime_type"),
            importedAtEpochMs = json.getLong("imported_at_epoch_ms"),
            videoPersisted = json.getBoolean("video_persisted"),
        )
    }

    /**
     * Locale.ROOT keeps the wire name independent of the device locale. Under a Turkish default
     * locale, IMPORTING would lowercase to a dotless form and no longer match on read.
     */
    private fun Enum<*>.wireName(): String = name.lowercase(Locale.ROOT)

    /**
     * Scans the constants of T for a matching wire name. An unknown string throws
     * IllegalArgumentException naming the enum type, the same exception type the require checks
     * raise.
     */
    private inline fun <reified T : Enum<T>> enumFromWireName(value: String): T =
        enumValues<T>().firstOrNull { it.wireName() == value }
            ?: throw IllegalArgumentException("unknown ${T::class.java.simpleName}")

    /**
     * Must list exactly the 18 keys snapshotToJson writes. A field added to one but not the other
     * makes every newly written snapshot fail this check on read.
     */
    private val SNAPSHOT_FIELDS = setOf(
        "schema_version", "kind", "session_id", "version", "api_level", "live_status", "live_reason_code",
        "consent_epoch_ms", "capture_started_epoch_ms", "capture_ended_epoch_ms", "live_chunk_count",
        "live_pcm_byte_count", "sample_rate_hz", "channel_count", "import_status", "import_reason_code",
        "imported_artifact", "video_persisted",
    )
    /**
     * Holds the 16 keys provenanceToJson writes, and must be kept in step with it the same way.
     */
    private val PROVENANCE_FIELDS = setOf(
        "schema_version", "kind", "session_id", "sequence", "file_name", "byte_count", "frame_count",
        "start_offset_us", "wall_clock_epoch_ms", "sha256", "sample_rate_hz", "channel_count", "encoding",
        "source", "consent_epoch_ms", "video_persisted",
    )
    /**
     * Covers only the nested artifact form; the nine-key sidecar from importProvenanceToJson does
     * not match this set.
     */
    private val ARTIFACT_FIELDS = setOf(
        "file_name", "byte_count", "sha256", "audio_mime_type", "imported_at_epoch_ms", "video_persisted",
    )
}
