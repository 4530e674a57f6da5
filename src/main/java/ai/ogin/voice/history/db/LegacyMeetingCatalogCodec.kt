/*
 * Validates a historical JSON meeting catalog and decodes it into a bootstrap value. The value
 * holds the schema version, the parsed records, one flat artifact list tagged by session id, and
 * the SHA-256 and length of the exact source bytes. The path overload checks the file's
 * attributes, reads it under a size cap, checks the attributes again, then passes the bytes to
 * decodeBytes. decodeBytes checks the encoding and envelope, parses every record against the key
 * set for its version, then enforces uniqueness across records. Any failed check throws, so
 * callers get either a fully validated catalog or an exception, never partial data.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.finalresults.FinalResultStatus
import ai.ogin.voice.history.MeetingArtifactKind
import ai.ogin.voice.history.MeetingArtifactRef
import ai.ogin.voice.history.MeetingArtifactRoot
import ai.ogin.voice.history.MeetingHistoryRecord
import ai.ogin.voice.history.MeetingHistoryStatus
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * Strictly decodes the historical JSON meeting catalog into the raw-byte material required for a
 * one-way import.  Malformed rows and ambiguous paths cause the entire source to be rejected.
 */
internal object LegacyMeetingCatalogCodec {
    /**
     * 4 MiB, or 4,194,304 bytes. It bounds both the size reported on disk and the number of bytes
     * actually read.
     */
    const val MAX_CATALOG_BYTES = 4L * 1024L * 1024L
    /**
     * Checked against the records array length before any record is parsed.
     */
    const val MAX_RECORDS = 500

    const val MIN_SCHEMA_VERSION = 1
    /**
     * Inclusive range. parseRecord maps every version other than 1 and 2 to the version 3 key set,
     * so raising this bound also needs a new key set there.
     */
    const val MAX_SCHEMA_VERSION = 3
    /**
     * Exact key set for version 1 records: a missing or extra key rejects the whole catalog, so
     * absent values must appear as explicit JSON null.
     */
    private val legacyFields = setOf(
        "session_id", "meeting_id", "title", "created_at_epoch_ms", "started_at_epoch_ms", "duration_ms",
        "input_name", "input_transport", "status", "transcript_preview", "transcript_locale",
        "transcript_revision_kind", "artifacts", "archived", "updated_at_epoch_ms",
    )
    /**
     * Version 2 keeps every version 1 key and adds the final-result fields. Version 3 adds the
     * source fingerprint on top of that.
     */
    private val version2Fields = legacyFields + setOf(
        "final_result_status", "final_transcript_preview", "final_summary_preview",
        "final_decision_count", "final_todo_count", "final_revision_sha256", "final_result_sha256",
    )
    private val version3Fields = version2Fields + "source_fingerprint_sha256"
    private val artifactFields = setOf("kind", "root", "relative_path", "byte_count", "sha256")

    fun decode(source: File): LegacyMeetingCatalogBootstrap = decode(source.toPath())

    /**
     * Reads the historical catalog only through a regular, non-symlink file.  The file type and
     * size are verified before and after the bounded read, and the catalog is rejected if it
     * changed while being read.
     */
    fun decode(source: Path): LegacyMeetingCatalogBootstrap {
        // NOFOLLOW_LINKS makes the attributes describe a link itself rather than its target, so
        // the symlink test below can reject it.
        val before = Files.readAttributes(source, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        require(before.isRegularFile && !before.isSymbolicLink) { "legacy meeting catalog must be a regular non-symlink file" }
        // Rejects empty files and bounds the size, so the toInt used to presize the buffer cannot
        // overflow.
        require(before.size() in 1..MAX_CATALOG_BYTES) { "legacy meeting catalog size is invalid" }
        val bytes = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS).use { input ->
            val buffer = ByteArrayOutputStream(before.size().toInt())
            val chunk = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                total += read
                // Checked before each write, so the buffer never holds more than MAX_CATALOG_BYTES
                // even if the file grew after the first attribute read.
                require(total <= MAX_CATALOG_BYTES) { "legacy meeting catalog is oversized" }
                buffer.write(chunk, 0, read)
            }
            buffer.toByteArray()
        }
        val after = Files.readAttributes(source, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        // The first size must match both the bytes read and the second size, and the modification
        // time and file key must be unchanged. A file replaced or edited during the read is
        // therefore rejected.
        require(after.isRegularFile && !after.isSymbolicLink &&
            before.size() == bytes.size.toLong() && before.size() == after.size() &&
            before.lastModifiedTime() == after.lastModifiedTime() &&
            before.fileKey() == after.fileKey()
        ) { "legacy meeting catalog changed while reading" }
        return decodeBytes(bytes)
    }

    fun decodeBytes(bytes: ByteArray): LegacyMeetingCatalogBootstrap {
        // Repeated here because decodeBytes is also called directly with bytes that never passed
        // the file checks.
        require(bytes.size.toLong() in 1..MAX_CATALOG_BYTES) { "legacy meeting catalog size is invalid" }
        // REPORT makes invalid UTF-8 throw a CharacterCodingException instead of being replaced
        // silently.
        val decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val text = decoder.decode(ByteBuffer.wrap(bytes)).toString()
        val root = JSONObject(text)
        // The parsed object must serialize back to exactly the input text. Input with extra
        // whitespace or any other differing form fails, so the digest stored below always belongs
        // to that one form.
        require(root.toString() == text) { "legacy meeting catalog must use its canonical encoding" }
        require(root.exactKeys() == setOf("schema_version", "records")) {
            "legacy meeting catalog envelope fields are invalid"
        }
        // exactInt accepts only values stored as Int or Long, so a quoted number fails here.
        val schemaVersion = root.exactInt("schema_version")
        require(schemaVersion in MIN_SCHEMA_VERSION..MAX_SCHEMA_VERSION) { "unsupported legacy meeting catalog schema" }
        val array = root.getJSONArray("records")
        require(array.length() <= MAX_RECORDS) { "legacy meeting catalog has too many records" }
        // Every record is parsed with the envelope's schema version, and the first invalid record
        // aborts the whole decode.
        val records = (0 until array.length()).map { index -> array.getJSONObject(index).parseRecord(schemaVersion) }
        // Session ids and meeting ids must each be unique across the catalog.
        require(records.map(MeetingHistoryRecord::sessionId).distinct().size == records.size) {
            "duplicate legacy session id"
        }
        require(records.map(MeetingHistoryRecord::meetingId).distinct().size == records.size) {
            "duplicate legacy meeting id"
        }
        // Each artifact is copied out with its owning session id, so the list can be stored apart
        // from the records.
        val artifacts = records.flatMap { record ->
            record.artifacts.map { ref ->
                LegacyMeetingArtifactBootstrap(
                    record.sessionId, ref.kind, ref.root, ref.relativePath, ref.byteCount, ref.sha256,
                )
            }
        }
        require(artifacts.map { it.sessionId to it.kind }.distinct().size == artifacts.size) {
            "duplicate legacy artifact identity"
        }
        // The digest and length are taken from the raw bytes, not from the decoded text.
        return LegacyMeetingCatalogBootstrap(schemaVersion, sha256(bytes), bytes.size.toLong(), records, artifacts)
    }

    private fun JSONObject.parseRecord(schemaVersion: Int): MeetingHistoryRecord {
        val expectedKeys = when (schemaVersion) {
            1 -> legacyFields
            2 -> version2Fields
            else -> version3Fields
        }
        // Compared as sets, so key order does not matter, but the keys must match the version's
        // set exactly.
        require(exactKeys() == expectedKeys) { "legacy meeting record fields are invalid" }
        val array = getJSONArray("artifacts")
        // Caps each record at 8 artifacts, the same limit MeetingAggregate enforces.
        require(array.length() <= 8) {
            "legacy meeting record has too many artifacts"
        }
        val artifacts = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            require(item.exactKeys() == artifactFields) { "legacy artifact fields are invalid" }
            MeetingArtifactRef(
                kind = MeetingArtifactKind.fromWireName(item.getString("kind")),
                root = MeetingArtifactRoot.fromWireName(item.getString("root")),
                relativePath = item.getString("relative_path"),
                byteCount = item.exactLong("byte_count"),
                sha256 = item.getString("sha256"),
            )
        }
        // A record may hold at most one artifact of each kind.
        require(artifacts.map(MeetingArtifactRef::kind).distinct().size == artifacts.size) {
            "duplicate legacy artifact kind"
        }
        // Version 1 records have no final-result keys, so those fields become null and both counts
        // become 0. The source fingerprint is read only for version 3. Fields read with
        // nullableString or nullableLong accept an explicit JSON null, while exactLong and
        // exactInt throw on null.
        return MeetingHistoryRecord(
            sessionId = getString("session_id"),
            meetingId = getString("meeting_id"),
            title = getString("title"),
            createdAtEpochMs = exactLong("created_at_epoch_ms"),
            startedAtEpochMs = nullableLong("started_at_epoch_ms"),
            durationMs = exactLong("duration_ms"),
            inputName = nullableString("input_name"),
            inputTransport = nullableString("input_transport"),
            status = MeetingHistoryStatus.fromWireName(getString("status")),
            transcriptPreview = nullableString("transcript_preview"),
            transcriptLocale = nullableString("transcript_locale"),
            transcriptRevisionKind = nullableString("transcript_revision_kind"),
            finalResultStatus = if (schemaVersion == 1 || isNull("final_result_status")) null
            else FinalResultStatus.fromWireName(getString("final_result_status")),
            finalTranscriptPreview = if (schemaVersion == 1) null else nullableString("final_transcript_preview"),
            finalSummaryPreview = if (schemaVersion == 1) null else nullableString("final_summary_preview"),
            finalDecisionCount = if (schemaVersion == 1) 0 else exactInt("final_decision_count"),
            finalTodoCount = if (schemaVersion == 1) 0 else exactInt("final_todo_count"),
            finalRevisionSha256 = if (schemaVersion == 1) null else nullableString("final_revision_sha256"),
            finalResultSha256 = if (schemaVersion == 1) null else nullableString("final_result_sha256"),
            sourceFingerprintSha256 = if (schemaVersion < 3) null else nullableString("source_fingerprint_sha256"),
            artifacts = artifacts,
            archived = getBoolean("archived"),
            updatedAtEpochMs = exactLong("updated_at_epoch_ms"),
        )
    }
}
