/*
 * Records a reviewer's sign-off on a final meeting result, binding the session and meeting ids to
 * hashes of the source audio, final revision and final result. The init block checks every field,
 * so both the constructor and fromJson produce only checked receipts. toJson writes schema version
 * 1 with a fixed kind tag. fromJson accepts only that exact key set, version and kind before
 * handing the values to the same constructor checks.
 */
package ai.ogin.voice.finalresults

import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireSha256
import org.json.JSONObject

data class FinalReviewReceipt(
    val sessionId: String,
    val meetingId: String,
    val sourceAudioSha256: String,
    val finalRevisionSha256: String,
    val finalResultSha256: String,
    val reviewedAtEpochMs: Long,
    val reviewedByActorId: String
) {
    init {
        // Only the literal prefix "session-" followed by exactly 32 lowercase hex characters
        // passes; uppercase hex fails.
        require(sessionId.matches(Regex("""session-[0-9a-f]{32}""")))
        // A lowercase UUID string whose version digit is 7 and whose variant digit is 8, 9, a or
        // b.
        require(meetingId.matches(Regex("""[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}""")))
        requireSha256("source audio sha256", sourceAudioSha256)
        requireSha256("final revision sha256", finalRevisionSha256)
        requireSha256("final result sha256", finalResultSha256)
        // Zero and negative timestamps are rejected.
        require(reviewedAtEpochMs > 0)
        requirePortableId("reviewer id", reviewedByActorId)
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("schema_version", 1)
        put("kind", "ogin_android_final_review")
        put("session_id", sessionId)
        put("meeting_id", meetingId)
        put("source_audio_sha256", sourceAudioSha256)
        put("final_revision_sha256", finalRevisionSha256)
        put("final_result_sha256", finalResultSha256)
        put("reviewed_at_epoch_ms", reviewedAtEpochMs)
        put("reviewed_by_actor_id", reviewedByActorId)
    }

    companion object {
        private val fields = setOf(
            "schema_version",
            "kind",
            "session_id",
            "meeting_id",
            "source_audio_sha256",
            "final_revision_sha256",
            "final_result_sha256",
            "reviewed_at_epoch_ms",
            "reviewed_by_actor_id"
        )

        fun fromJson(json: JSONObject): FinalReviewReceipt {
            // Set equality means a missing key or any extra key fails, so unknown fields are never
            // silently dropped.
            require(json.keys().asSequence().toSet() == fields)
            require(json.getInt("schema_version") == 1)
            require(json.getString("kind") == "ogin_android_final_review")
            // A correctly shaped object with bad values still fails here, through the init checks.
            return FinalReviewReceipt(
                json.getString("session_id"),
                json.getString("meeting_id"),
                json.getString("source_audio_sha256"),
                json.getString("final_revision_sha256"),
                json.getString("final_result_sha256"),
                json.getLong("reviewed_at_epoch_ms"),
                json.getString("reviewed_by_actor_id")
            )
        }
    }
}
