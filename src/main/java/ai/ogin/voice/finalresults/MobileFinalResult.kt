/*
 * Checks a transcription session's final result when it is built, derives a revision hash from its
 * segments, and converts it to and from JSON. The init block runs every check, so any invalid
 * instance fails when it is constructed. fromJson reads the fields, builds the object so that
 * those checks run, and then compares the stored revision hash with one recomputed from the parsed
 * segments. toJson always writes schema version 2, which fromJson reads back. The properties are
 * immutable, and the revision hash is recomputed on every access.
 */
package ai.ogin.voice.finalresults

import ai.ogin.voice.history.db.nullableString
import ai.ogin.voice.history.db.sha256
import ai.ogin.voice.liveinsights.mapObjects
import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireSha256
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
        requireSha256("source audio sha256", sourceAudioSha256)
        requirePortableId("engine id", engineId)
        requirePortableId("engine revision", engineRevision)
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
                    require(change.finalTextSha256 == sha256(finalSegmentsById.getValue(finalSegmentId).text
                        .toByteArray(Charsets.UTF_8)))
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
            return sha256(bytes.toByteArray())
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

        // Each nested reader demands exactly the key set its writer produces.
        private val receiptFields = setOf("source_audio_sha256", "source_audio_byte_count",
            "consumed_audio_byte_count", "captured_audio_duration_ms", "processed_audio_duration_ms",
            "completeness")
        private val segmentFields = setOf("segment_id", "start_ms", "end_ms", "text", "language_tag")
        private val itemFields = setOf("item_id", "text", "evidence_segment_ids")
        private val todoFields = setOf("todo_id", "text", "owner", "due_date", "evidence_segment_ids")
        private val reconcileFields = setOf("live_revision_sha256", "changes")
        private val changeFields = setOf("kind", "live_segment_id", "final_segment_id", "live_text_sha256",
            "final_text_sha256")

        private fun processingReceiptJson(receipt: FinalProcessingReceipt) = JSONObject().apply {
            put("source_audio_sha256", receipt.sourceAudioSha256)
            put("source_audio_byte_count", receipt.sourceAudioByteCount)
            put("consumed_audio_byte_count", receipt.consumedAudioByteCount)
            put("captured_audio_duration_ms", receipt.capturedAudioDurationMs)
            put("processed_audio_duration_ms", receipt.processedAudioDurationMs)
            put("completeness", receipt.completeness.wireName)
        }

        private fun processingReceiptFromJson(json: JSONObject): FinalProcessingReceipt {
            require(json.keys().asSequence().toSet() == receiptFields)
            return FinalProcessingReceipt(
                sourceAudioSha256 = json.getString("source_audio_sha256"),
                sourceAudioByteCount = json.getLong("source_audio_byte_count"),
                consumedAudioByteCount = json.getLong("consumed_audio_byte_count"),
                capturedAudioDurationMs = json.getLong("captured_audio_duration_ms"),
                processedAudioDurationMs = json.getLong("processed_audio_duration_ms"),
                completeness = FinalProcessingCompleteness.fromWireName(json.getString("completeness"))
            )
        }

        // Segments keep their list order, which the revision hash also follows.
        private fun canonicalSegmentsJson(segments: List<FinalTranscriptSegment>) = JSONArray().apply {
            segments.forEach { segment ->
                put(JSONObject().apply {
                    put("segment_id", segment.segmentId); put("start_ms", segment.startMs)
                    put("end_ms", segment.endMs); put("text", segment.text)
                    put("language_tag", segment.languageTag)
                })
            }
        }

        private fun segmentFromJson(json: JSONObject): FinalTranscriptSegment {
            require(json.keys().asSequence().toSet() == segmentFields)
            return FinalTranscriptSegment(json.getString("segment_id"), json.getLong("start_ms"),
                json.getLong("end_ms"), json.getString("text"), json.getString("language_tag"))
        }

        private fun itemsJson(items: List<EvidenceLinkedResultItem>) = JSONArray().apply {
            items.forEach { item ->
                put(JSONObject().apply {
                    put("item_id", item.itemId); put("text", item.text)
                    put("evidence_segment_ids", JSONArray(item.evidenceSegmentIds))
                })
            }
        }

        private fun itemFromJson(json: JSONObject): EvidenceLinkedResultItem {
            require(json.keys().asSequence().toSet() == itemFields)
            return EvidenceLinkedResultItem(json.getString("item_id"), json.getString("text"),
                stringsFromJson(json.getJSONArray("evidence_segment_ids")))
        }

        // A missing due date is written as JSONObject.NULL so the key stays present.
        private fun todoJson(todo: FinalTodoItem) = JSONObject().apply {
            put("todo_id", todo.todoId); put("text", todo.text); put("owner", todo.owner)
            put("due_date", todo.dueDate ?: JSONObject.NULL)
            put("evidence_segment_ids", JSONArray(todo.evidenceSegmentIds))
        }

        private fun todoFromJson(json: JSONObject): FinalTodoItem {
            require(json.keys().asSequence().toSet() == todoFields)
            return FinalTodoItem(json.getString("todo_id"), json.getString("text"), json.getString("owner"),
                json.nullableString("due_date"), stringsFromJson(json.getJSONArray("evidence_segment_ids")))
        }

        private fun reconcileJson(reconcile: FinalReconcileReceipt) = JSONObject().apply {
            put("live_revision_sha256", reconcile.liveRevisionSha256 ?: JSONObject.NULL)
            put("changes", JSONArray().apply {
                reconcile.changes.forEach { change ->
                    put(JSONObject().apply {
                        put("kind", change.kind.wireName)
                        put("live_segment_id", change.liveSegmentId ?: JSONObject.NULL)
                        put("final_segment_id", change.finalSegmentId ?: JSONObject.NULL)
                        put("live_text_sha256", change.liveTextSha256 ?: JSONObject.NULL)
                        put("final_text_sha256", change.finalTextSha256 ?: JSONObject.NULL)
                    })
                }
            })
        }

        private fun reconcileFromJson(json: JSONObject): FinalReconcileReceipt {
            require(json.keys().asSequence().toSet() == reconcileFields)
            return FinalReconcileReceipt(
                json.nullableString("live_revision_sha256"),
                json.getJSONArray("changes").mapObjects { change ->
                    require(change.keys().asSequence().toSet() == changeFields)
                    FinalReconcileChange(
                        FinalReconcileChangeKind.fromWireName(change.getString("kind")),
                        change.nullableString("live_segment_id"), change.nullableString("final_segment_id"),
                        change.nullableString("live_text_sha256"), change.nullableString("final_text_sha256")
                    )
                }
            )
        }

        private fun stringsFromJson(array: JSONArray): List<String> = (0 until array.length()).map(array::getString)
    }
}

/**
 * Writes the UTF-8 bytes behind a four-byte length, where writeUTF stops at 65,535 bytes. The
 * bytes enter finalRevisionSha256, so this encoding must never change.
 */
private fun DataOutputStream.writeBoundedUtf8(value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    require(bytes.size <= MAX_BOUNDED_UTF8_BYTES)
    writeInt(bytes.size)
    write(bytes)
}

// A segment of 32,768 UTF-16 chars encodes to at most three bytes per char.
private const val MAX_BOUNDED_UTF8_BYTES = FinalTranscriptSegment.MAX_SEGMENT_CHARS * 3
