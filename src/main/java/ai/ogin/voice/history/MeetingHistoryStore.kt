/*
 * Builds the meeting history list by merging records from a Room database, or from a legacy JSON
 * catalog that is only read, with capture snapshots scanned from disk. In refresh, each snapshot
 * gets a SHA-256 fingerprint of its metadata and files. The stored record is reused when the
 * fingerprint matches and its search index entry is current; otherwise it is re-derived from the
 * transcript and final result. The merged list is written back to Room, read again, and mirrored
 * into the full-text search database. Title and archive changes refresh before and after an
 * optimistic write, all under one lock. The artifact readers check path, link count, size and hash
 * before returning a file.
 */
package ai.ogin.voice.history

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.finalresults.FinalResultStore
import ai.ogin.voice.finalresults.MobileFinalResult
import ai.ogin.voice.history.db.LegacyMeetingCatalogCodec
import ai.ogin.voice.history.db.RoomMeetingHistoryMutation
import ai.ogin.voice.history.db.RoomMeetingHistoryOpenResult
import ai.ogin.voice.history.db.RoomMeetingHistoryRepository
import ai.ogin.voice.history.db.RoomMeetingHistoryResult
import ai.ogin.voice.transcription.MobileTranscriptArtifact
import ai.ogin.voice.transcription.MobileTranscriptStore
import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The transcript and final-result stores default to wrapping the same AtomicCaptureStore instance
 * that refresh scans, so all of them see one session layout.
 */
class MeetingHistoryStore(
    context: Context,
    private val captureStore: AtomicCaptureStore = AtomicCaptureStore(context),
    private val transcriptStore: MobileTranscriptStore = MobileTranscriptStore(captureStore),
    private val finalResultStore: FinalResultStore = FinalResultStore(captureStore),
    private val searchDatabase: MeetingHistorySearchDatabase = MeetingHistorySearchDatabase(context),
) {
    private val appContext = context.applicationContext
    /**
     * Guards roomRepository, roomOpenFailed and closed. refresh, updateTitle, setArchived and
     * close synchronize on it. The mutators call refresh while already holding it, which works
     * because JVM monitors are reentrant.
     */
    private val lock = Any()
    /**
     * The legacy catalog is only ever read, by loadLegacyReadOnly. Nothing in this class writes
     * it.
     */
    private val catalogDirectory = File(appContext.noBackupFilesDir, "meeting-history")
    private val catalogFile = File(catalogDirectory, "catalog-v1.json")
    private var roomRepository: RoomMeetingHistoryRepository? = null
    /**
     * Once an open attempt fails, this instance never retries Room. Every later refresh goes
     * straight to the read-only legacy path.
     */
    private var roomOpenFailed = false
    private var closed = false

    /**
     * Idempotent. A failure closing Room is swallowed so the search database still gets closed.
     * Afterwards, refresh, updateTitle and setArchived throw IllegalStateException through their
     * checks.
     */
    fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            runCatching { roomRepository?.close() }
            roomRepository = null
            runCatching { searchDatabase.close() }
        }
    }

    /**
     * Opens Room lazily and caches the repository. It is only called from refresh, which holds the
     * lock, so the cached field is never raced.
     */
    private fun openRoomRepository(): RoomMeetingHistoryRepository? {
        check(!closed) { "meeting history store is closed" }
        roomRepository?.let { return it }
        if (roomOpenFailed) return null
        return when (val opened = RoomMeetingHistoryRepository.open(appContext)) {
            is RoomMeetingHistoryOpenResult.Ready -> opened.repository.also { roomRepository = it }
            is RoomMeetingHistoryOpenResult.Failed -> { roomOpenFailed = true; null }
        }
    }

    /**
     * Returns null rather than an empty list on failure. refresh uses that null to tell an
     * unreadable database apart from one with no meetings.
     */
    private fun loadRoomRecords(repository: RoomMeetingHistoryRepository): List<MeetingHistoryRecord>? =
        when (val loaded = repository.list(MAX_RECORDS)) {
            is RoomMeetingHistoryResult.Success -> loaded.value
            is RoomMeetingHistoryResult.Failed -> null
        }

    fun refresh(): MeetingHistoryLoad = synchronized(lock) {
        check(!closed) { "meeting history store is closed" }
        val openedRoom = openRoomRepository()
        val existingRecords = openedRoom?.let(::loadRoomRecords)
        // Records are written back to Room and the search index is refreshed only when Room both
        // opened and listed successfully.
        val roomReady = openedRoom != null && existingRecords != null
        val baseLoad = if (existingRecords != null) {
            MeetingHistoryLoad(existingRecords, null, true)
        } else {
            // The legacy result is forced to catalogWritable false, so updateTitle and setArchived
            // reject changes while on this path.
            val legacy = loadLegacyReadOnly()
            legacy.copy(
                warning = combineWarnings(
                    legacy.warning,
                    "履歴データベースを利用できないため、この画面では録音から復元した読み取り専用の履歴を表示します。",
                ),
                catalogWritable = false,
            )
        }
        // When the scan fails, refresh returns early with the base records. Nothing is reconciled
        // into Room, and the search index is reported as not current.
        val scan = runCatching { captureStore.scanSnapshotsBounded() }.getOrElse {
            return MeetingHistoryLoad(
                baseLoad.records,
                combineWarnings(baseLoad.warning, "録音履歴をすべて確認できませんでした。録音データは変更していません。"),
                false,
            )
        }
        // associateBy keeps the last record per sessionId. This map also sets how much room is
        // left under MAX_RECORDS for new sessions.
        val existing = baseLoad.records.associateBy { it.sessionId }
        var projectionFailureCount = 0
        var indexFailed = false
        val projected = mutableListOf<MeetingHistoryRecord>()
        val searchDocuments = linkedMapOf<String, MeetingSearchDocument>()
        val recovered = scan.snapshots.mapNotNull { snapshot ->
            val previous = existing[snapshot.sessionId]
            // If fingerprinting fails, for example because a file is a symlink, hard-linked or
            // over its size cap, the session gets a record with no artifacts and a null
            // fingerprint. It is added to projected but gets no search document.
            val sourceFingerprintSha256 = runCatching { sourceFingerprint(snapshot) }.getOrNull()
                ?: run {
                    projectionFailureCount += 1
                    return@mapNotNull unavailableArtifactRecord(snapshot, previous, null).also(projected::add)
                }
            val projection = runCatching {
                if (previous != null && previous.sourceFingerprintSha256 == sourceFingerprintSha256) {
                    // If checking the index fails, indexFailed is set and the record is fully
                    // re-derived instead of reused.
                    val current = runCatching {
                        searchDatabase.isCurrent(
                            snapshot.sessionId,
                            sourceFingerprintSha256,
                            previous.updatedAtEpochMs,
                        )
                    }.getOrElse {
                        indexFailed = true
                        false
                    }
                    // Unchanged source with a current index entry keeps the stored record.
                    if (current) return@runCatching previous
                }
                // Only derived or fallback records go into projected. A reused previous record is
                // neither reconciled nor re-indexed.
                val derived = derive(snapshot, previous, sourceFingerprintSha256)
                projected += derived.record
                searchDocuments[snapshot.sessionId] = derived.searchDocument
                derived.record
            }
            // The fallback keeps the computed fingerprint and is indexed with no body text. Its
            // search document then only matches on what MeetingSearchDocumentBuilder takes from
            // the record itself.
            projection.getOrElse {
                projectionFailureCount += 1
                unavailableArtifactRecord(snapshot, previous, sourceFingerprintSha256)
                    .also { fallback ->
                        projected += fallback
                        searchDocuments[snapshot.sessionId] = MeetingSearchDocumentBuilder.build(fallback, emptyList())
                    }
            }
        }
        // Records recovered from snapshots replace base records with the same sessionId. Base
        // records with no snapshot are kept. For example, 3 recovered plus 2 base records sharing
        // one id gives 4. The list is sorted newest first by start time, or by creation time when
        // there is no start, and capped at 500.
        val records = (recovered + baseLoad.records.filter { record -> recovered.none { it.sessionId == record.sessionId } })
            .sortedByDescending { it.startedAtEpochMs ?: it.createdAtEpochMs }
            .take(MAX_RECORDS)
        var deferredCount = 0
        var persistenceFailed = false
        var reloaded: List<MeetingHistoryRecord>? = null
        if (roomReady) {
            val repository = checkNotNull(openedRoom)
            // For example, with 498 stored sessions and 5 new projected ones, the first 2 in scan
            // order are reconciled and deferredCount becomes 3. Projected records for known
            // sessions are always included.
            var remainingCapacity = (MAX_RECORDS - existing.size).coerceAtLeast(0)
            // Known sessions are always reconciled; new ones only while capacity remains.
            val reconcileRecords = projected.filter { candidate ->
                if (existing.containsKey(candidate.sessionId)) true else {
                    if (remainingCapacity > 0) { remainingCapacity -= 1; true }
                    else { deferredCount += 1; false }
                }
            }
            // When there is nothing to reconcile, the write is skipped, but Room is still read
            // back below.
            if (reconcileRecords.isNotEmpty()) {
                when (repository.reconcile(reconcileRecords)) {
                    is RoomMeetingHistoryResult.Success -> Unit
                    is RoomMeetingHistoryResult.Failed -> persistenceFailed = true
                }
            }
            if (!persistenceFailed) {
                // Reading back makes the returned list show what Room actually holds, not the
                // in-memory merge.
                reloaded = loadRoomRecords(repository)
                if (reloaded == null) persistenceFailed = true
            }
        }
        // When Room was not ready or the write or read failed, the in-memory merged list is
        // returned instead.
        val finalRecords = if (!persistenceFailed && reloaded != null) reloaded else records
        val searchIndexCurrent = roomReady && !persistenceFailed && reloaded != null
        if (searchIndexCurrent) {
            // A document is written only for a session that survived into the final list and whose
            // stored fingerprint equals the document's. Deferred or capped sessions are skipped.
            // The record's updatedAtEpochMs is copied in so the later isCurrent checks line up
            // with that exact value.
            val finalById = finalRecords.associateBy { it.sessionId }
            searchDocuments.forEach { (sessionId, document) ->
                val finalRecord = finalById[sessionId] ?: return@forEach
                if (finalRecord.sourceFingerprintSha256 != document.sourceFingerprintSha256) return@forEach
                runCatching {
                    searchDatabase.upsert(
                        document.copy(updatedAtEpochMs = finalRecord.updatedAtEpochMs),
                    )
                }
                    .onFailure {
                        indexFailed = true
                    }
            }
            runCatching {
                // Removes index entries for every session missing from the final list, including
                // those dropped by the 500 cap.
                searchDatabase.pruneTo(finalRecords.map { it.sessionId }.toSet())
            }.onFailure {
                indexFailed = true
            }
        }
        // Warnings are joined with single spaces. An empty result becomes null.
        val warning = buildList {
            baseLoad.warning?.let { add(it) }
            if (scan.skippedEntryCount > 0) add("${scan.skippedEntryCount}件の不正な履歴項目を安全に除外しました。")
            if (projectionFailureCount > 0) add("${projectionFailureCount}件の履歴成果物を検証できないため、本文と共有操作を取り下げました。")
            if (scan.truncated) add("履歴が上限を超えたため、新しい${MAX_RECORDS}件を表示しています。")
            if (deferredCount > 0) add("履歴が上限に達したため、${deferredCount}件の新しい履歴をまだ登録できません。")
            if (persistenceFailed) add("履歴データベースを更新できませんでした。録音データは変更していません。")
            if (indexFailed) add("全文検索索引を更新できず、表示中の要約だけを検索します。")
        }.joinToString(" ").ifBlank { null }
        return MeetingHistoryLoad(finalRecords, warning, searchIndexCurrent)
    }

    /**
     * Lexical matches always count. Full-text hits count only if the record is visible under the
     * archive filter, has a fingerprint, and its index entry is current for that fingerprint and
     * updatedAtEpochMs. A failing isCurrent counts as not current. If the full-text query itself
     * fails, only lexical results are returned.
     */
    fun search(
        records: List<MeetingHistoryRecord>,
        query: String,
        includeArchived: Boolean,
    ): List<MeetingHistoryRecord> {
        if (query.isBlank()) return MeetingHistoryIndex.search(records, query, includeArchived)
        val lexical = MeetingHistoryIndex.search(records, query, includeArchived)
        val fullText = runCatching { searchDatabase.searchSessionIds(query) }.getOrNull()
            ?: return lexical
        val visibleById = records.filter { includeArchived || !it.archived }.associateBy { it.sessionId }
        val validFullText = fullText.filter { sessionId ->
            val record = visibleById[sessionId] ?: return@filter false
            val fingerprint = record.sourceFingerprintSha256 ?: return@filter false
            runCatching {
                searchDatabase.isCurrent(sessionId, fingerprint, record.updatedAtEpochMs)
            }.getOrDefault(false)
        }
        // The final sort discards full-text ranking. Results are ordered by start (or creation)
        // time and then by creation time, both descending.
        return (validFullText + lexical.map { it.sessionId })
            .mapNotNull(visibleById::get)
            .distinctBy { it.sessionId }
            .sortedWith(
                compareByDescending<MeetingHistoryRecord> { it.startedAtEpochMs ?: it.createdAtEpochMs }
                    .thenByDescending { it.createdAtEpochMs },
            )
    }

    /**
     * Control characters U+0000 to U+001F become spaces, and runs of spaces collapse. For example,
     * "  Q3\tplan\n " becomes "  Q3 plan  ", then " Q3 plan ", then "Q3 plan". The cut to 120
     * characters happens after trimming. A blank result throws IllegalArgumentException.
     */
    fun updateTitle(sessionId: String, value: String): MeetingHistoryLoad = synchronized(lock) {
        val title = value.replace(Regex("[\\u0000-\\u001F]"), " ")
            .replace(Regex("[ \\t]+"), " ").trim().take(120)
        require(title.isNotBlank())
        // Refreshing first supplies the latest stored updatedAtEpochMs, which is passed as the
        // expected version. Any result other than Success(UPDATED) then throws
        // IllegalStateException.
        val current = refresh()
        check(current.catalogWritable) { "meeting history database is read-only" }
        val expected = current.records.firstOrNull { it.sessionId == sessionId }
            ?: throw IllegalArgumentException("meeting history record not found")
        // This is non-null here because catalogWritable is true only when Room was opened and
        // listed during the refresh above.
        val repository = checkNotNull(roomRepository) { "meeting history database is unavailable" }
        val result = repository.updateTitle(
            sessionId,
            title,
            expected.updatedAtEpochMs,
        )
        val updated = result is RoomMeetingHistoryResult.Success &&
            result.value == RoomMeetingHistoryMutation.UPDATED
        check(updated) { "meeting history changed before title update" }
        // A second refresh reads the title back from Room. If exactly one record with that id does
        // not carry the new title, it throws.
        val verified = refresh()
        check(verified.catalogWritable) { "meeting history update could not be verified" }
        val updatedRecord = verified.records.singleOrNull { it.sessionId == sessionId }
        check(updatedRecord?.title == title) { "meeting history title update could not be verified" }
        verified
    }

    /**
     * The status restriction applies whether archiving or unarchiving. Like updateTitle, it is an
     * optimistic write keyed on updatedAtEpochMs and checked by a second refresh.
     */
    fun setArchived(sessionId: String, archived: Boolean): MeetingHistoryLoad = synchronized(lock) {
        val current = refresh()
        check(current.catalogWritable) { "meeting history database is read-only" }
        val expected = current.records.firstOrNull { it.sessionId == sessionId }
            ?: throw IllegalArgumentException("meeting history record not found")
        require(expected.status !in setOf(
            MeetingHistoryStatus.RECORDING, MeetingHistoryStatus.PAUSED,
            MeetingHistoryStatus.PROCESSING, MeetingHistoryStatus.RECOVERY_NEEDED,
        )) { "active or recoverable meetings cannot be archived" }
        val repository = checkNotNull(roomRepository) { "meeting history database is unavailable" }
        val result = repository.setArchived(
            sessionId,
            archived,
            expected.updatedAtEpochMs,
        )
        val changed = result is RoomMeetingHistoryResult.Success &&
            result.value == RoomMeetingHistoryMutation.UPDATED
        check(changed) { "meeting history changed before archive update" }
        val verified = refresh()
        check(verified.catalogWritable) { "meeting history update could not be verified" }
        check(verified.records.singleOrNull { it.sessionId == sessionId }?.archived == archived) {
            "meeting history archive update could not be verified"
        }
        verified
    }

    /**
     * Uses the first reference of the given kind. The relative path must resolve to a direct child
     * of the canonical root, so "../x" or "sub/x" return null. lstat runs on the unresolved path,
     * so a symlink fails S_ISREG. The file must also have one link, the exact recorded size and
     * the recorded SHA-256 of its full contents.
     */
    fun verifiedArtifact(record: MeetingHistoryRecord, kind: MeetingArtifactKind): File? {
        val reference = record.artifacts.firstOrNull { it.kind == kind } ?: return null
        val root = when (reference.root) {
            MeetingArtifactRoot.CAPTURE_SESSION -> captureStore.sessionDirectory(record.sessionId)
            MeetingArtifactRoot.HANDOFF -> File(appContext.filesDir, "handoff")
        }
        val canonicalRoot = root.canonicalFile
        val unresolved = File(canonicalRoot, reference.relativePath)
        val file = unresolved.canonicalFile
        if (file.parentFile != canonicalRoot) return null
        val attributes = runCatching { Os.lstat(unresolved.absolutePath) }.getOrNull() ?: return null
        if (!OsConstants.S_ISREG(attributes.st_mode) ||
            attributes.st_nlink != 1L || attributes.st_size != reference.byteCount
        ) return null
        return unresolved.takeIf { hash(it) == reference.sha256 }
    }

    /**
     * The snapshot must exist, carry the same meetingId and be COMPLETE. The record's
     * finalResultSha256 must equal the digest of its single FINAL_RESULT reference. Only after the
     * file passes verifiedArtifact does finalResultStore load it, reading it separately.
     */
    fun verifiedFinalResult(record: MeetingHistoryRecord): MobileFinalResult? {
        val snapshot = captureStore.load(record.sessionId) ?: return null
        if (snapshot.meetingId != record.meetingId || snapshot.phase != CapturePhase.COMPLETE) return null
        val digest = record.finalResultSha256 ?: return null
        val reference = record.artifacts.singleOrNull { it.kind == MeetingArtifactKind.FINAL_RESULT }
            ?: return null
        if (reference.sha256 != digest) return null
        verifiedArtifact(record, MeetingArtifactKind.FINAL_RESULT) ?: return null
        return finalResultStore.load(snapshot)
    }

    /**
     * Follows the same snapshot checks as verifiedFinalResult, then verifies the MOBILE_PREVIEW
     * file before the transcript store loads it.
     */
    fun verifiedMobileTranscript(record: MeetingHistoryRecord): MobileTranscriptArtifact? {
        val snapshot = captureStore.load(record.sessionId) ?: return null
        if (snapshot.meetingId != record.meetingId || snapshot.phase != CapturePhase.COMPLETE) return null
        verifiedArtifact(record, MeetingArtifactKind.MOBILE_PREVIEW) ?: return null
        return transcriptStore.load(snapshot)
    }

    /**
     * Throws IllegalArgumentException when the snapshot is missing, belongs to another meeting, is
     * not COMPLETE, or the record lacks either final hash. The lock is taken only inside the
     * closing refresh.
     */
    fun confirmFinalResult(record: MeetingHistoryRecord): MeetingHistoryLoad {
        val snapshot = requireNotNull(captureStore.load(record.sessionId))
        require(snapshot.meetingId == record.meetingId && snapshot.phase == CapturePhase.COMPLETE)
        finalResultStore.confirmReviewed(
            snapshot,
            requireNotNull(record.finalRevisionSha256),
            requireNotNull(record.finalResultSha256),
        )
        return refresh()
    }

    private fun derive(
        snapshot: CaptureSnapshot,
        previous: MeetingHistoryRecord?,
        sourceFingerprintSha256: String,
    ): DerivedMeetingProjection {
        // A transcript that fails to load becomes null. A failing final-result load or hash
        // throws, and refresh turns that into the fallback record.
        val transcript = loadTranscript(snapshot)
        val finalResult = finalResultStore.load(snapshot)
        val sessionDirectory = captureStore.sessionDirectory(snapshot.sessionId)
        val finalResultFile = File(sessionDirectory, "mobile-final-result-v1.json")
        // The digest is taken only when a final result was loaded. It is used both as the artifact
        // digest and for the review status lookup below.
        val finalResultDigest = finalResult?.let { hash(finalResultFile) }
        val artifactCandidates = buildList {
            val original = captureStore.originalFile(snapshot.sessionId)
            // Audio is listed only when the snapshot carries a digest and the file is non-empty.
            // The digest comes from the snapshot and is not recomputed here.
            snapshot.originalAudioSha256?.let { digest ->
                if (original.isFile && original.length() > 0L) {
                    add(MeetingArtifactRef(
                        MeetingArtifactKind.ORIGINAL_AUDIO, MeetingArtifactRoot.CAPTURE_SESSION,
                        "original.wav", original.length(), digest,
                    ))
                }
            }
            val preview = File(sessionDirectory, "mobile-preview.json")
            // The preview is listed only when a transcript was parsed and the file is 1 to
            // 1,048,576 bytes long.
            if (transcript != null && preview.isFile && preview.length() in 1..MAX_PREVIEW_ARTIFACT_BYTES) {
                add(MeetingArtifactRef(
                    MeetingArtifactKind.MOBILE_PREVIEW, MeetingArtifactRoot.CAPTURE_SESSION,
                    "mobile-preview.json", preview.length(), hash(preview),
                ))
            }
            // The cap of 4,194,304 bytes matches the one sourceFingerprint applies to this same
            // file.
            if (
                finalResult != null && finalResultFile.isFile &&
                finalResultFile.length() in 1..4_194_304L
            ) {
                finalResultDigest?.let { digest ->
                    add(
                        MeetingArtifactRef(
                            MeetingArtifactKind.FINAL_RESULT,
                            MeetingArtifactRoot.CAPTURE_SESSION,
                            "mobile-final-result-v1.json",
                            finalResultFile.length(),
                            digest,
                        ),
                    )
                }
            }
            val handoffPackage = snapshot.handoffPackagePath?.let(::File)
            val handoffRoot = File(appContext.filesDir, "handoff").canonicalFile
            // The handoff package must sit directly in files/handoff, end in .ogin-mobile.zip, and
            // have its size and digest recorded in the snapshot. Its relative path is just the
            // file name.
            if (handoffPackage != null && handoffPackage.canonicalFile.parentFile == handoffRoot) {
                val packageName = handoffPackage.name
                val length = snapshot.handoffPackageByteCount
                val digest = snapshot.handoffPackageSha256
                if (packageName.endsWith(".ogin-mobile.zip") && length != null && digest != null) {
                    add(MeetingArtifactRef(
                        MeetingArtifactKind.AUDIO_HANDOFF, MeetingArtifactRoot.HANDOFF,
                        packageName, length, digest,
                    ))
                }
            }
        }
        val artifacts = artifactCandidates
        // The review status from finalResultStore for the digest computed above is stored as
        // finalResultStatus.
        val finalResultHash = finalResult?.let {
            requireNotNull(finalResultDigest)
            finalResultStore.reviewStatusForVerifiedArtifact(snapshot, it, finalResultDigest)
        }
        // Title and archived are carried over from the previous record. updatedAtEpochMs never
        // moves backwards. For example, previous 1000, heartbeat 900 and final result 1200 give
        // 1200.
        val record = MeetingHistoryRecord(
            sessionId = snapshot.sessionId,
            meetingId = snapshot.meetingId,
            title = previous?.title ?: defaultTitle(snapshot),
            createdAtEpochMs = snapshot.createdAtEpochMs,
            startedAtEpochMs = snapshot.startedAtEpochMs,
            durationMs = snapshot.accumulatedDurationMs,
            inputName = snapshot.deviceDisplayName,
            inputTransport = snapshot.deviceTransport,
            status = snapshot.phase.toHistoryStatus(),
            transcriptPreview = transcript?.text?.take(300),
            transcriptLocale = transcript?.locale,
            transcriptRevisionKind = transcript?.let { "mobile_preview" },
            finalResultStatus = finalResultHash,
            finalTranscriptPreview = finalResult?.transcriptText?.take(500),
            finalSummaryPreview = finalResult?.summary
                ?.joinToString("\n") { it.text }
                ?.take(200)
                ?.ifBlank { null },
            finalDecisionCount = finalResult?.decisions?.size ?: 0,
            finalTodoCount = finalResult?.todos?.size ?: 0,
            finalRevisionSha256 = finalResult?.finalRevisionSha256,
            finalResultSha256 = finalResultDigest,
            sourceFingerprintSha256 = sourceFingerprintSha256,
            artifacts = artifacts,
            archived = previous?.archived ?: false,
            updatedAtEpochMs = maxOf(
                previous?.updatedAtEpochMs ?: 0L,
                snapshot.heartbeatEpochMs,
                finalResult?.createdAtEpochMs ?: 0L,
            ),
        )
        // When a final result exists, its segments replace the mobile transcript text. Summary,
        // decision and to-do text, plus to-do owners and due dates, are always added.
        val textParts = buildList {
            if (finalResult == null) {
                transcript?.text?.let { add(it) }
            } else {
                finalResult.segments.forEach { add(it.text) }
            }
            finalResult?.summary?.forEach { add(it.text) }
            finalResult?.decisions?.forEach { add(it.text) }
            finalResult?.todos?.forEach {
                add(it.text)
                add(it.owner)
                it.dueDate?.let { dueDate -> add(dueDate) }
            }
        }
        return DerivedMeetingProjection(record, MeetingSearchDocumentBuilder.build(record, textParts))
    }

    /**
     * Swallowing failures here means a corrupt preview only drops the preview fields and does not
     * fail the whole projection.
     */
    private fun loadTranscript(snapshot: CaptureSnapshot): MobileTranscriptArtifact? = runCatching {
        transcriptStore.load(snapshot)
    }.getOrNull()

    /**
     * Used when fingerprinting or derivation fails. It keeps the snapshot metadata, title and
     * archived flag, but no excerpts and no artifacts, so nothing can be opened or shared from it.
     */
    private fun unavailableArtifactRecord(
        snapshot: CaptureSnapshot,
        previous: MeetingHistoryRecord?,
        sourceFingerprintSha256: String?,
    ): MeetingHistoryRecord = MeetingHistoryRecord(
        sessionId = snapshot.sessionId,
        meetingId = snapshot.meetingId,
        title = previous?.title ?: defaultTitle(snapshot),
        createdAtEpochMs = snapshot.createdAtEpochMs,
        startedAtEpochMs = snapshot.startedAtEpochMs,
        durationMs = snapshot.accumulatedDurationMs,
        inputName = snapshot.deviceDisplayName,
        inputTransport = snapshot.deviceTransport,
        status = snapshot.phase.toHistoryStatus(),
        transcriptPreview = null,
        transcriptLocale = null,
        transcriptRevisionKind = null,
        sourceFingerprintSha256 = sourceFingerprintSha256,
        artifacts = emptyList(),
        archived = previous?.archived ?: false,
        updatedAtEpochMs = maxOf(previous?.updatedAtEpochMs ?: 0L, snapshot.heartbeatEpochMs),
    )

    /**
     * Formats the start time, or the creation time when there is none, with the Japanese locale.
     * The time zone is the device default, since SimpleDateFormat uses it.
     */
    private fun defaultTitle(snapshot: CaptureSnapshot): String {
        val time = snapshot.startedAtEpochMs ?: snapshot.createdAtEpochMs
        val label = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).format(Date(time))
        return "会議 $label"
    }

    /**
     * Hashes a domain label, the snapshot fields, identity metadata of the original audio and
     * handoff package (device, inode, size, mtime, ctime), and full content hashes of the three
     * small files. Any failed require throws, and refresh then treats the session as
     * unfingerprintable. Any change to these inputs yields a new fingerprint and forces
     * re-derivation.
     */
    private fun sourceFingerprint(snapshot: CaptureSnapshot): String {
        val sessionDirectory = captureStore.sessionDirectory(snapshot.sessionId)
        val handoffRoot = File(appContext.filesDir, "handoff").canonicalFile
        // A handoff path outside files/handoff or with another suffix becomes null here. The
        // require below then fails because the snapshot still names a path.
        val handoffFile = runCatching {
            snapshot.handoffPackagePath?.let(::File)?.takeIf {
                val canonical = it.canonicalFile
                canonical.parentFile == handoffRoot &&
                canonical.name.endsWith(".ogin-mobile.zip")
            }
        }.getOrNull()
        val originalFile = captureStore.originalFile(snapshot.sessionId)
        val smallFiles = listOf(
            File(sessionDirectory, "mobile-preview.json"),
            File(sessionDirectory, "mobile-final-result-v1.json"),
            File(sessionDirectory, "mobile-final-review-v1.json"),
        )
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update("ogin.android.meeting_history_source.v2\n".toByteArray(Charsets.UTF_8))
            // Each field is length-prefixed so adjacent values cannot run together.
            listOf<Any?>(
                snapshot.version, snapshot.heartbeatEpochMs, snapshot.meetingId, snapshot.phase.name,
                snapshot.createdAtEpochMs, snapshot.startedAtEpochMs, snapshot.accumulatedDurationMs,
                snapshot.totalPcmBytes, snapshot.deviceDisplayName, snapshot.deviceTransport,
                snapshot.originalAudioSha256, snapshot.chunkManifestSha256, snapshot.handoffPackageSha256,
                snapshot.handoffPackageByteCount,
            ).forEach { encoded ->
                val bytes = (encoded?.toString() ?: "<null>").toByteArray(Charsets.UTF_8)
                // ByteBuffer writes the length big-endian. So "ab","c" hashes 00000002 ab 00000001
                // c, while "a","bc" hashes 00000001 a 00000002 bc, which differ.
                update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
                update(bytes)
            }
            // When a digest is published, the audio must be a non-empty, single-link regular file
            // in the session directory, and only its metadata is hashed. Without a digest, a
            // missing file or an unpublished file's changing metadata still alters the
            // fingerprint.
            snapshot.originalAudioSha256?.also { expectedSha256 ->
                val original = originalFile
                require(original.canonicalFile.parentFile == sessionDirectory.canonicalFile)
                val attributes = Os.lstat(original.absolutePath)
                require(OsConstants.S_ISREG(attributes.st_mode) && attributes.st_nlink == 1L && attributes.st_size > 0L)
                update("original:${attributes.st_dev}:${attributes.st_ino}:${attributes.st_size}:${attributes.st_mtime}:${attributes.st_ctime}:$expectedSha256\n".toByteArray(Charsets.UTF_8))
            } ?: if (!Files.exists(originalFile.toPath(), LinkOption.NOFOLLOW_LINKS)) update("original:missing\n".toByteArray(Charsets.UTF_8)) else {
                val attributes = Os.lstat(originalFile.absolutePath)
                require(OsConstants.S_ISREG(attributes.st_mode) && attributes.st_nlink == 1L)
                update("original:unpublished:${attributes.st_dev}:${attributes.st_ino}:${attributes.st_size}:${attributes.st_mtime}:${attributes.st_ctime}\n".toByteArray(Charsets.UTF_8))
            }
            // Index 0 is the preview (cap 1,048,576 bytes), 1 the final result (4,194,304) and 2
            // the review file (16,384). An existing empty file fails the 1..maximum range and
            // throws.
            smallFiles.withIndex().forEach { (index, file) ->
                require(file.canonicalFile.parentFile == sessionDirectory.canonicalFile)
                if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    update("small-$index:missing\n".toByteArray(Charsets.UTF_8)); return@forEach
                }
                val attributes = Os.lstat(file.absolutePath)
                require(OsConstants.S_ISREG(attributes.st_mode) && attributes.st_nlink == 1L)
                val maximum = when (index) {
                    1 -> 4_194_304L
                    2 -> 16_384L
                    else -> MAX_PREVIEW_ARTIFACT_BYTES
                }
                require(attributes.st_size in 1..maximum)
                update("small-$index:${attributes.st_size}:${hash(file)}\n".toByteArray(Charsets.UTF_8))
            }
            if (handoffFile == null) {
                require(snapshot.handoffPackagePath == null)
                update("handoff:missing\n".toByteArray(Charsets.UTF_8))
            } else {
                val attributes = Os.lstat(handoffFile.absolutePath)
                require(OsConstants.S_ISREG(attributes.st_mode) && attributes.st_nlink == 1L)
                require(attributes.st_size == snapshot.handoffPackageByteCount)
                update("handoff:${attributes.st_dev}:${attributes.st_ino}:${attributes.st_size}:${attributes.st_mtime}:${attributes.st_ctime}:${snapshot.handoffPackageSha256}\n".toByteArray(Charsets.UTF_8))
            }
        }.digest()
        // Returns 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(Locale.ROOT, it) }
    }

    private fun loadLegacyReadOnly(): MeetingHistoryLoad {
        // A missing catalog yields an empty list with no warning. A catalog that cannot be decoded
        // yields an empty list with a warning. The result is never writable.
        if (!Files.exists(catalogFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return MeetingHistoryLoad(emptyList(), null, false)
        }
        val records = runCatching {
            LegacyMeetingCatalogCodec.decode(catalogFile).records
        }.getOrNull()
        return if (records == null) {
            MeetingHistoryLoad(
                emptyList(),
                "以前の履歴カタログを検証できません。録音データは保持し、読み取り専用で復元します。",
                false,
            )
        } else {
            MeetingHistoryLoad(records, null, false)
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns lowercase hex. I/O errors
     * propagate to the caller.
     */
    private fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
    }

    private companion object {
        /**
         * Caps the records shown and stored, and sets the reconcile capacity for new sessions.
         */
        const val MAX_RECORDS = 500
        const val MAX_PREVIEW_ARTIFACT_BYTES = 1_048_576L
    }
}
