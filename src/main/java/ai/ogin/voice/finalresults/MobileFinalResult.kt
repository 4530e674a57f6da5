/*
 * Checks a transcription session's final result when it is built, derives a revision hash from its
 * segments, and converts it to and from JSON. The init block runs every check, so any invalid
 * instance fails when it is constructed. fromJson reads the fields, builds the object so that
 * those checks run, and then compares the stored revision hash with one recomputed from the parsed
 * segments. toJson always writes schema version 2, which fromJson reads back. The properties are
 * immutable, and the revision hash is recomputed on every access.
 */
package ai.ogin.voice.finalresults

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Final-result envelope produced for a capture session. Construction validates identifiers,
 * limits, segment ordering, evidence references and, when bound to a live revision, the
 * reconcile ledger against the final segment texts.
 */
data class MobileFinalResult(
    val sessionId: String, val meetingId: String, val sourceAudioSha256: String,
    val engineId: String, val engineRevision: String, val createdAtEpochMs: Long,
    val status: FinalResultStatus, val processingScope: FinalProcessingScope,
    val processedAudioDurationMs: Long,
    val processingReceipt: FinalProcessingReceipt = FinalProcessingReceipt.unverifiedLegacy(
        sourceAudioSha256, processedAudioDurationMs, processedAudioDurationMs
    ),
    val segments: List<FinalTranscriptSegment>,
    val summary: List<EvidenceLinkedResultItem>, val decisions: List<EvidenceLinkedResultItem>,
    val todos: List<FinalTodoItem>, val reconcile: FinalReconcileReceipt
) {
    /**
     * Each require throws IllegalArgumentException, so a value that breaks any rule below leaves
     * no partly built instance.
     */
    init {
        require(Regex("session-[0-9a-f]{32}").matches(sessionId))
        // meetingId must be a lowercase version-7 UUID whose variant nibble is 8, 9, a or b.
        // Uppercase hex is rejected.
        require(Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}").matches(meetingId))
        requireSha256(sourceAudioSha256)
        requirePortableId(engineId)
        requirePortableId(engineRevision)
        require(createdAtEpochMs > 0)
        // Any status other than REVIEW_REQUIRED is rejected, including values parsed from JSON.
        require(status == FinalResultStatus.REVIEW_REQUIRED) {
            "provider output cannot self-declare a reviewed final result"
        }
        require(processingScope == FinalProcessingScope.FULL_AUDIO)
        require(processedAudioDurationMs > 0)
        // The default receipt is built from the same hash and duration, so it always passes these
        // two checks. A receipt passed in explicitly must match both.
        require(processingReceipt.sourceAudioSha256 == sourceAudioSha256)
        require(processingReceipt.processedAudioDurationMs == processedAudioDurationMs)
        require(segments.isNotEmpty() && segments.size <= MAX_SEGMENTS)
        // Segment ids must be unique because later checks look up evidence and reconcile entries
        // by id.
        require(segments.map(FinalTranscriptSegment::segmentId).distinct().size == segments.size)
        // Start and end must both be non-decreasing, and overlaps are allowed. For example,
        // [0,500] followed by [300,400] fails because 400 < 500.
        val sortedInTime = segments.zipWithNext().all { (left, right) ->
            right.startMs >= left.startMs && right.endMs >= left.endMs
        }
        require(sortedInTime)
        // The limit counts UTF-16 chars, not encoded bytes.
        require(segments.sumOf { it.text.length } <= MAX_TRANSCRIPT_CHARS)
        require(summary.size <= MAX_SUMMARY_ITEMS)
        require(decisions.size <= MAX_DECISIONS)
        require(todos.size <= MAX_TODOS)
        val itemIds =
            summary.map(EvidenceLinkedResultItem::itemId) +
                decisions.map(EvidenceLinkedResultItem::itemId) +
                todos.map(FinalTodoItem::todoId)
        require(itemIds.distinct().size == itemIds.size)
        val structuredChars = summary.sumOf { it.text.length } +
            decisions.sumOf { it.text.length } +
            todos.sumOf { it.text.length + it.owner.length }
        require(structuredChars <= MAX_STRUCTURED_CHARS)
        val evidenceRefs = summary.sumOf { it.evidenceSegmentIds.size } +
            decisions.sumOf { it.evidenceSegmentIds.size } +
            todos.sumOf { it.evidenceSegmentIds.size }
        // Repeated references to the same segment each count toward the limit.
        require(evidenceRefs <= MAX_TOTAL_EVIDENCE_REFS)
        val segmentIds = segments.map(FinalTranscriptSegment::segmentId).toSet()
        val allEvidenceIds =
            summary.flatMap(EvidenceLinkedResultItem::evidenceSegmentIds) +
                decisions.flatMap(EvidenceLinkedResultItem::evidenceSegmentIds) +
                todos.flatMap(FinalTodoItem::evidenceSegmentIds)
        // Every evidence id must name an existing segment.
        require(allEvidenceIds.all(segmentIds::contains))
        // Ledger changes with a null finalSegmentId are skipped here and in the hash check below.
        val reconcileSegmentIds = reconcile.changes.mapNotNull(FinalReconcileChange::finalSegmentId)
        require(reconcileSegmentIds.all(segmentIds::contains))
        // The reconcile ledger is checked against the final segments only when it is bound
        // to a live revision.
        if (reconcile.liveRevisionSha256 != null) {
            // Set equality means every final segment appears in the ledger and the ledger names no
            // other segment. One segment may still appear in several changes.
            require(reconcileSegmentIds.toSet() == segmentIds)
            val finalSegmentsById = segments.associateBy(FinalTranscriptSegment::segmentId)
            reconcile.changes.forEach { change ->
                val finalSegmentId = change.finalSegmentId
                if (finalSegmentId != null) {
                    // getValue cannot fail here because the check above already confirmed every id
                    // exists. Each bound change must carry the SHA-256 of its segment's UTF-8
                    // text.
                    require(change.finalTextSha256 == finalSegmentsById.getValue(finalSegmentId).text
                        .toByteArray(Charsets.UTF_8).sha256())
                }
            }
        }
    }

    /**
     * The hash is recomputed from the segments on every read and is not cached.
     */
    val finalRevisionSha256: String
        get() {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use { output ->
                output.writeUTF("ogin.android.final_transcript.v1")
                // The count prefix keeps segment boundaries unambiguous in the byte stream.
                output.writeInt(segments.size)
                // Only id, timing, text and language of each segment enter the revision hash.
                segments.forEach { segment ->
                    output.writeUTF(segment.segmentId)
                    output.writeLong(segment.startMs)
                    output.writeLong(segment.endMs)
                    // Text is written with writeBoundedUtf8, and the other strings with writeUTF.
                    // Changing any field, its order or its encoding changes every hash, and stored
                    // results would then fail the check in fromJson.
                    output.writeBoundedUtf8(segment.text)
                    output.writeUTF(segment.languageTag)
                }
            }
            return bytes.toByteArray().sha256()
        }

    val transcriptText: String
        get() = segments.joinToString("\n", transform = FinalTranscriptSegment::text)

    /**
     * The output always uses schema 2, and its keys exactly match fieldsV2.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("schema_version", 2)
        put("kind", "ogin_android_final_result")
        put("session_id", sessionId); put("meeting_id", meetingId)
        put("source_audio_sha256", sourceAudioSha256); put("engine_id", engineId)
        put("engine_revision", engineRevision); put("created_at_epoch_ms", createdAtEpochMs)
        put("status", status.wireName); put("processing_scope", processingScope.wireName)
        put("processed_audio_duration_ms", processedAudioDurationMs)
        put("processing_receipt", processingReceiptJson(processingReceipt))
        // The revision hash is written so that fromJson can check the segments against it.
        put("final_revision_sha256", finalRevisionSha256); put("segments", canonicalSegmentsJson(segments))
        put("summary", itemsJson(summary)); put("decisions", itemsJson(decisions))
        put("todos", JSONArray().apply { todos.forEach { put(todoJson(it)) } })
        put("reconcile", reconcileJson(reconcile))
    }

    companion object {
        const val MAX_SEGMENTS = 10_000
        const val MAX_TRANSCRIPT_CHARS = 200_000
        const val MAX_SUMMARY_ITEMS = 64
        const val MAX_DECISIONS = 128
        const val MAX_TODOS = 128
        const val MAX_STRUCTURED_CHARS = 100_000
        const val MAX_TOTAL_EVIDENCE_REFS = 512

        private val fieldsV1 = setOf("schema_version", "kind", "session_id", "meeting_id", "source_audio_sha256",
            "engine_id", "engine_revision", "created_at_epoch_ms", "status", "processing_scope",
            "processed_audio_duration_ms", "final_revision_sha256", "segments", "summary", "decisions",
            "todos", "reconcile")
        /**
         * Version 2 differs from version 1 only by the processing_receipt key.
         */
        private val fieldsV2 = fieldsV1 + "processing_receipt"

        fun fromJson(json: JSONObject): MobileFinalResult {
            val version = json.getInt("schema_version")
            require(version in 1..2)
            // The key set must match exactly, so both missing and unknown keys are rejected.
            require(json.keys().asSequence().toSet() == if (version == 1) fieldsV1 else fieldsV2)
            require(json.getString("kind") == "ogin_android_final_result")
            val sourceAudioSha256 = json.getString("source_audio_sha256")
            val processedAudioDurationMs = json.getLong("processed_audio_duration_ms")
            val finalResult = MobileFinalResult(
                sessionId = json.getString("session_id"), meetingId = json.getString("meeting_id"),
                sourceAudioSha256 = sourceAudioSha256, engineId = json.getString("engine_id"),
                engineRevision = json.getString("engine_revision"),
                createdAtEpochMs = json.getLong("created_at_epoch_ms"),
                status = FinalResultStatus.fromWireName(json.getString("status")),
                processingScope = FinalProcessingScope.fromWireName(json.getString("processing_scope")),
                processedAudioDurationMs = processedAudioDurationMs,
                processingReceipt = if (version == 1) FinalProcessingReceipt.unverifiedLegacy(
                    sourceAudioSha256, processedAudioDurationMs, processedAudioDurationMs
                ) else processingReceiptFromJson(json.getJSONObject("processing_receipt")),
                segments = json.getJSONArray("segments").mapObjects(::segmentFromJson),
                summary = json.getJSONArray("summary").mapObjects(::itemFromJson),
                decisions = json.getJSONArray("decisions").mapObjects(::itemFromJson),
                todos = json.getJSONArray("todos").mapObjects(::todoFromJson),
                reconcile = reconcileFromJson(json.getJSONObject("reconcile"))
            )
            // The init block does not check the stored hash, so this comparison catches segment
            // edits that still pass every other check.
            require(json.getString("final_revision_sha256") == finalResult.finalRevisionSha256)
            return finalResult
        }
    }
}
