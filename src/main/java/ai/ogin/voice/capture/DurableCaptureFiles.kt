/*
 * Converts ChunkRecord to and from org.json objects. toJson always writes the current field set.
 * fromJson accepts that set or the older legacy set, and rejects any other key inventory before
 * reading values. Value checks come from the ChunkRecord constructor, so a parsed record is held
 * to the same rules as one built in code.
 */
package ai.ogin.voice.capture

import org.json.JSONArray
import org.json.JSONObject

/**
 * A mute interval object must have exactly these two keys, with no extras.
 */
private val MUTE_INTERVAL_FIELDS = setOf("start_offset_us", "end_offset_us")
/**
 * The legacy shape has no mute intervals or clip guard count.
 */
private val LEGACY_CHUNK_FIELDS = setOf(
    "schema_version", "sequence", "file_name", "byte_count", "frame_count", "start_offset_us",
    "wall_clock_epoch_ms", "sha256", "sample_rate_hz", "channel_count",
    "device_fingerprint_sha256", "recovered_metadata",
)
private val CHUNK_FIELDS = LEGACY_CHUNK_FIELDS + setOf(
    "software_mute_intervals", "clip_guard_activation_count",
)

/**
 * The output always matches CHUNK_FIELDS, so fromJson reads it back.
 */
fun ChunkRecord.toJson(): JSONObject = JSONObject().apply {
    put("schema_version", 1); put("sequence", sequence)
    put("file_name", fileName); put("byte_count", byteCount); put("frame_count", frameCount)
    put("start_offset_us", startOffsetUs); put("wall_clock_epoch_ms", wallClockEpochMs)
    put("sha256", sha256); put("sample_rate_hz", sampleRateHz); put("channel_count", channelCount)
    put("device_fingerprint_sha256", deviceFingerprint)
    put("software_mute_intervals", JSONArray().apply {
        softwareMuteIntervals.forEach { interval -> put(JSONObject().apply {
            put("start_offset_us", interval.startOffsetUs)
            // ChunkRecord's init already rejects open intervals, so this only unwraps the nullable
            // type.
            put("end_offset_us", requireNotNull(interval.endOffsetUs))
        }) }
    })
    put("clip_guard_activation_count", clipGuardActivationCount)
    put("recovered_metadata", recoveredMetadata)
}

fun ChunkRecord.Companion.fromJson(json: JSONObject): ChunkRecord {
    // The keys must form exactly the legacy or the current field set.
    require(json.keys().asSequence().toSet() in setOf(LEGACY_CHUNK_FIELDS, CHUNK_FIELDS)) {
        "chunk metadata field inventory is invalid"
    }
    // Both shapes use schema version 1; only the key set tells them apart.
    require(json.getInt("schema_version") == 1) { "unsupported chunk metadata schema" }
    // A legacy record has no array and gets an empty list.
    val intervals = json.optJSONArray("software_mute_intervals")?.let { array ->
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            require(item.keys().asSequence().toSet() == MUTE_INTERVAL_FIELDS)
            SoftwareMuteInterval(item.getLong("start_offset_us"), item.getLong("end_offset_us"))
        }
    } ?: emptyList()
    // The constructor re-runs every value check, so JSON with the right keys but mismatched sizes,
    // names or hashes still fails here.
    return ChunkRecord(
        sequence = json.getLong("sequence"), fileName = json.getString("file_name"),
        byteCount = json.getLong("byte_count"), frameCount = json.getLong("frame_count"),
        startOffsetUs = json.getLong("start_offset_us"), wallClockEpochMs = json.getLong("wall_clock_epoch_ms"),
        sha256 = json.getString("sha256"), sampleRateHz = json.getInt("sample_rate_hz"),
        channelCount = json.getInt("channel_count"), deviceFingerprint = json.getString("device_fingerprint_sha256"),
        softwareMuteIntervals = intervals,
        clipGuardActivationCount = json.optLong("clip_guard_activation_count", 0L),
        recoveredMetadata = json.optBoolean("recovered_metadata", false),
    )
}
