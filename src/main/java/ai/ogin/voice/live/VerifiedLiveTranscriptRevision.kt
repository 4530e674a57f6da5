/*
 * Holds one validated revision of a live transcript: a session, a source version, a stable-through
 * time and an ordered list of verified segments. The constructor rejects any state that breaks the
 * invariants, so every instance is canonical. toJson writes the fields plus a freshly computed
 * digest. fromJson reads the same shape back, rebuilds the revision through the constructor and
 * then compares the stored digest with a recomputed one.
 */
package ai.ogin.voice.live

import ai.ogin.voice.history.db.sha256
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Canonical stable-prefix transcript revision.
 */
data class VerifiedLiveTranscriptRevision(
    val sessionId: String,
    val sourceLiveVersion: Long,
    val stableThroughMonotonicUs: Long,
    val segments: List<VerifiedLiveTranscriptSegment>,
) {
    /**
     * Each require throws IllegalArgumentException, so no invalid revision can be built.
     */
    init {
        // The whole string must match: "session-" followed by exactly 32 lowercase hex characters,
        // so uppercase hex fails.
        require(Regex("session-[0-9a-f]{32}").matches(sessionId))
        require(sourceLiveVersion > 0)
        require(stableThroughMonotonicUs > 0)
        // Rejecting an empty list here also keeps maxOf below from throwing on an empty
        // collection.
        require(segments.isNotEmpty() && segments.size <= MAX_SEGMENTS)
        require(segments.map { it.segmentId }.distinct().size == segments.size)
        // The list is checked but never sorted here, so callers must pass canonical order. For
        // example, segments 0–10 then 5–8 pass, but the same two reversed fail.
        require(segments == segments.sortedWith(ordering))
        // A segment ending at 1_500 needs stableThroughMonotonicUs of at least 1_500.
        require(segments.maxOf { it.endMonotonicUs } <= stableThroughMonotonicUs)
    }

    /** Digest of the revision's canonical fields; segment text enters only through its hash. */
    val revisionSha256: String get() = sha256(ByteArrayOutputStream().also { out ->
        DataOutputStream(out).use { data ->
            data.writeUTF("ogin.android.verified_live_transcript.v1")
            // writeUTF prefixes each string with its length, so adjacent string fields cannot run
            // together into the same bytes.
            data.writeUTF(sessionId)
            data.writeLong(sourceLiveVersion)
            data.writeLong(stableThroughMonotonicUs)
            // The count is written before the segments, which keeps the segment boundaries
            // unambiguous in the digest input.
            data.writeInt(segments.size)
            segments.forEach { segment ->
                data.writeUTF(segment.segmentId)
                data.writeLong(segment.revision)
                data.writeLong(segment.startMonotonicUs)
                data.writeLong(segment.endMonotonicUs)
                data.writeUTF(segment.textSha256)
            }
        }
    }.toByteArray())

    /**
     * revisionSha256 is a getter, so the digest is recomputed on every call. The full segment text
     * is emitted alongside its hash.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("schema_version", 1)
        put("kind", "ogin_android_verified_live_transcript")
        put("session_id", sessionId)
        put("source_live_version", sourceLiveVersion)
        put("stable_through_monotonic_us", stableThroughMonotonicUs)
        put("revision_sha256", revisionSha256)
        put("segments", JSONArray().apply {
            segments.forEach { segment -> put(JSONObject().apply {
                put("segment_id", segment.segmentId)
                put("revision", segment.revision)
                put("start_monotonic_us", segment.startMonotonicUs)
                put("end_monotonic_us", segment.endMonotonicUs)
                put("text", segment.text)
                put("text_sha256", segment.textSha256)
            }) }
        })
    }

    companion object {
        const val MAX_SEGMENTS = 20_000
        /**
         * Segments are ordered by start, then end, then id. Because ids are distinct, no two
         * segments compare equal.
         */
        internal val ordering = compareBy<VerifiedLiveTranscriptSegment>(
            { it.startMonotonicUs }, { it.endMonotonicUs }, { it.segmentId },
        )

        fun fromJson(json: JSONObject): VerifiedLiveTranscriptRevision {
            // The key set must match exactly, so any missing or extra key fails.
            require(json.keys().asSequence().toSet() ==
                setOf("schema_version", "kind", "session_id", "source_live_version",
                    "stable_through_monotonic_us", "revision_sha256", "segments"))
            require(json.getInt("schema_version") == 1)
            require(json.getString("kind") == "ogin_android_verified_live_transcript")
            val array = json.getJSONArray("segments")
            val sessionId = json.getString("session_id")
            val sourceLiveVersion = json.getLong("source_live_version")
            val stableThroughMonotonicUs = json.getLong("stable_through_monotonic_us")
            // Each segment object must carry exactly these six keys. The segment constructor then
            // checks its text hash.
            val segments = List(array.length()) { index ->
                val value = array.getJSONObject(index)
                require(value.keys().asSequence().toSet() ==
                    setOf("segment_id", "revision", "start_monotonic_us",
                        "end_monotonic_us", "text", "text_sha256"))
                VerifiedLiveTranscriptSegment(
                    value.getString("segment_id"), value.getLong("revision"),
                    value.getLong("start_monotonic_us"), value.getLong("end_monotonic_us"),
                    value.getString("text"), value.getString("text_sha256"),
                )
            }
            // The constructor re-applies every invariant, including canonical order, because
            // fromJson does not sort.
            val revision = VerifiedLiveTranscriptRevision(
                sessionId, sourceLiveVersion,
                stableThroughMonotonicUs, segments,
            )
            // This comparison runs last because it needs the rebuilt revision to recompute the
            // digest.
            require(json.getString("revision_sha256") == revision.revisionSha256)
            return revision
        }
    }
}
