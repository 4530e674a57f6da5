/*
 * Drives RecordingSessionMachine and DurableTransferQueue against in-memory stores and a clock the
 * tests move by hand. Sessions and Transfers keep rows in maps, insert only when the key is new,
 * and replace a row only when the caller's expected version matches, so a test can inspect or
 * compare stored rows directly. created() and captured() walk one session, always "session-1",
 * through its lifecycle in the order the machine accepts. Transfer tests build a
 * DesktopHandoffManifest from the captured snapshot, enqueue it, and call runNext with an online
 * flag and a stub backend. Moving the clock forward is the only way a deferred or retried item
 * becomes due again.
 */
package ai.ogin.voice.mobilecore

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordingSessionAndTransferTest {
    /**
     * The instant is a mutable var so a test can move time forward; the zone is always UTC and
     * withZone returns the same clock.
     */
    private class TestClock(var now: Instant) : Clock() {
        override fun getZone() = ZoneOffset.UTC
        override fun withZone(zone: java.time.ZoneId?) = this
        override fun instant() = now
    }

    private class Sessions : RecordingSessionStore {
        val rows = HashMap<String, RecordingSessionSnapshot>()
        /**
         * True only when no row exists for the session id; a duplicate insert leaves the existing
         * row as it was.
         */
        override fun insert(snapshot: RecordingSessionSnapshot) = rows.putIfAbsent(snapshot.sessionId, snapshot) == null
        override fun load(sessionId: String) = rows[sessionId]
        override fun compareAndSet(expectedVersion: Long, snapshot: RecordingSessionSnapshot): Boolean {
            // A missing row has a null version, which never equals a Long, so the swap also fails
            // for an unknown session.
            if (rows[snapshot.sessionId]?.version != expectedVersion) return false
            rows[snapshot.sessionId] = snapshot
            return true
        }
    }

    private class Transfers : TransferQueueStore {
        /**
         * Keyed by idempotency key; insertion order is kept, so list() returns items in the order
         * they were enqueued.
         */
        val rows = LinkedHashMap<String, TransferQueueItem>()
        override fun insert(item: TransferQueueItem) = rows.putIfAbsent(item.idempotencyKey, item) == null
        override fun load(idempotencyKey: String) = rows[idempotencyKey]
        override fun list() = rows.values.toList()
        override fun compareAndSet(expectedVersion: Long, item: TransferQueueItem): Boolean {
            if (rows[item.idempotencyKey]?.version != expectedVersion) return false
            rows[item.idempotencyKey] = item
            return true
        }
    }

    /**
     * Wraps a lambda as the backend, so each test states inline what an upload returns or throws.
     */
    private fun backend(upload: (ChunkUploadRequest) -> ChunkUploadOutcome) = object : ChunkTransferBackend {
        override fun upload(request: ChunkUploadRequest) = upload(request)
    }

    private val clock = TestClock(Instant.parse("2026-01-01T00:00:00Z"))
    private val sessions = Sessions()
    private val machine = RecordingSessionMachine(sessions, clock)
    private val format = PcmFormat(48_000, 16, 2)
    private val provenance = CaptureProvenance(
        "1.0", "android_audio_record", "builtin-mic", "a".repeat(64), "b".repeat(64),
        clock.now, format, format,
    )
    /**
     * 1,920 bytes, matching the 1_920 passed in each chunk commit, and the chunk hash is computed
     * over these same bytes.
     */
    private val pcm = ByteArray(1_920) { it.toByte() }
    private val target = "c".repeat(64)

    private fun created() = machine.create(
        "local-mobile", "01890000-0000-7000-8000-000000000001", "session-1",
        CaptureConsent(1, clock.now, recordingApproved = true, desktopHandoffApproved = true),
        provenance,
    ).also { machine.prepare("session-1"); machine.markReady("session-1"); machine.start("session-1") }

    /**
     * Every chunk declares 480 at 48,000 Hz, which is 10,000 µs; the contiguity test shows a chunk
     * starting at 0 must be followed by one starting at 10,000 µs unless a gap is declared.
     */
    private fun chunk(sequence: Long, startUs: Long, gapUs: Long = 0) = ChunkCommit(
        sequence, startUs, clock.now, 480, 1_920, gapUs, RawSha256.of(pcm), format,
        provenance.deviceIdSha256, provenance.sha256,
    )

    /**
     * The order of calls matters: chunks are committed while recording, then stop,
     * beginFinalizing, finalizeManifest and markCaptured, each accepted only from the state the
     * step before it left.
     */
    private fun captured(): RecordingSessionSnapshot {
        created()
        machine.commitChunk("session-1", chunk(1, 0))
        machine.commitChunk("session-1", chunk(2, 10_000))
        machine.stop("session-1")
        machine.beginFinalizing("session-1")
        machine.finalizeManifest("session-1")
        return machine.markCaptured("session-1", "d".repeat(64))
    }

    @Test
    fun recordingRunsFromCreateToCapturedWithChunksSealedInTheManifest() {
        val done = captured()
        assertEquals(RecordingState.CAPTURED, done.state)
        assertEquals(listOf(1L, 2L), done.chunks.map { it.sequence })
        // The manifest hash stored at finalization must equal one recomputed from the committed
        // chunks.
        assertEquals(done.computedChunkManifestSha256(), done.chunkManifestSha256)
        // The returned snapshot equals the stored row, so markCaptured both returns and persists
        // the same value.
        assertEquals(done, sessions.rows["session-1"])
    }

    @Test
    fun illegalTransitionIsRefusedAndLeavesTheStoredSessionUntouched() {
        created()
        val before = sessions.rows.getValue("session-1")
        // The session has just started and was never paused, so resume has no valid source state.
        assertThrows(IllegalArgumentException::class.java) { machine.resume("session-1") }
        assertThrows(IllegalArgumentException::class.java) { machine.beginFinalizing("session-1") }
        assertThrows(IllegalArgumentException::class.java) { machine.markCaptured("session-1", "d".repeat(64)) }
        // The refused calls throw before any write, leaving the stored row equal to the one read
        // before them.
        assertEquals(before, sessions.rows["session-1"])
    }

    @Test
    fun chunkCommitsMustBeContiguousAndDeclareTheirGapWhileReplayIsANoOp() {
        created()
        val first = machine.commitChunk("session-1", chunk(1, 0))
        // Committing the identical chunk again returns a snapshot with the same version, so a
        // replay writes nothing.
        assertEquals(first.version, machine.commitChunk("session-1", chunk(1, 0)).version)
        // Sequence 3 skips sequence 2, so it is refused.
        assertThrows(IllegalArgumentException::class.java) { machine.commitChunk("session-1", chunk(3, 10_000)) }
        // 5,000 µs is earlier than the expected 10,000 µs start.
        assertThrows(IllegalArgumentException::class.java) { machine.commitChunk("session-1", chunk(2, 5_000)) }
        // 20,000 µs leaves 10,000 µs unexplained when gapUs is 0.
        assertThrows(IllegalArgumentException::class.java) { machine.commitChunk("session-1", chunk(2, 20_000)) }
        // Declaring gapUs = 10,000 accounts for 20,000 − 10,000, so the same chunk is now accepted
        // as the second one.
        assertEquals(2, machine.commitChunk("session-1", chunk(2, 20_000, gapUs = 10_000)).chunks.size)
    }

    @Test
    fun recoverableFailureReturnsToTheStateItInterruptedAndOptionalFailuresCannotBeFatal() {
        created()
        machine.pause("session-1")
        // Failing from PAUSED records PAUSED as the state to return to.
        machine.failRecoverable("session-1", CaptureReasonCode.OS_AUDIO_INTERRUPTION)
        machine.beginRecovery("session-1")
        val recovered = machine.completeRecovery("session-1")
        assertEquals(RecordingState.PAUSED, recovered.state)
        // Completing recovery restores that state and clears recoverableFromState.
        assertEquals(null, recovered.recoverableFromState)
        assertThrows(IllegalArgumentException::class.java) {
            // The network reason code is refused as a fatal capture failure, and the call throws.
            machine.failFatal("session-1", CaptureReasonCode.NETWORK_UNAVAILABLE)
        }
    }

    @Test
    fun transferWaitsOfflineThenUploadsEveryChunkAndOnlyAReceiptAllowsCleanup() {
        val recording = captured()
        val manifest = DesktopHandoffManifest.fromRecording(recording, target, clock.now)
        val store = Transfers()
        val queue = DurableTransferQueue(store, clock)
        assertEquals(2, queue.enqueue(manifest).size)
        // Enqueueing the same manifest again adds no rows because each chunk's idempotency key
        // already exists.
        assertEquals(2, queue.enqueue(manifest).size)
        assertEquals(2, store.rows.size)

        // Two offline runs are made, and the second still returns DeferredOffline; the backend
        // lambda errors if the queue ever calls it offline.
        queue.runNext(false, backend { error("not called offline") })
        val offline = queue.runNext(false, backend { error("not called offline") })
        offline as TransferRunResult.DeferredOffline
        // An offline deferral does not count as an attempt.
        assertEquals(0, offline.item.attemptCount)
        assertEquals(TransferFailureCode.OFFLINE, offline.item.lastFailureCode)
        // Online but still NothingDue: the deferral moved the next attempt time past the current
        // clock, and it becomes due only after the 30 s advance below.
        assertEquals(TransferRunResult.NothingDue, queue.runNext(true, backend { error("not due") }))

        clock.now = clock.now.plus(Duration.ofSeconds(30))
        val uploaded = ArrayList<ChunkUploadRequest>()
        val accepting = backend { request ->
            uploaded += request
            ChunkUploadOutcome.Accepted("remote-${request.relativePath.length}", request.expectedSha256)
        }
        repeat(2) { assertTrue(queue.runNext(true, accepting) is TransferRunResult.Completed) }
        // Uploads go out in manifest chunk order, each carrying the chunk's own hash as the
        // expected hash.
        assertEquals(manifest.chunks.map { it.sha256 }, uploaded.map { it.expectedSha256 })
        val done = store.list()
        assertTrue(done.all { it.state == TransferState.SUCCEEDED && it.verifiedRemoteSha256 == it.chunk.sha256 })

        // Every transfer succeeded, but local chunks stay retained until a meeting package receipt
        // exists.
        assertFalse(queue.localChunksMayEnterRecoverableCleanup(recording, manifest, done, null))
        assertEquals(
            LocalChunkRetentionDecision.Retain("meeting_package_receipt_missing"),
            MeetingPackageRetentionGate.evaluate(recording, manifest, done, null),
        )
        // The receipt repeats the session identity, the target, both manifest hashes and a
        // sequence-to-hash map built from the manifest chunks.
        val receipt = MeetingPackageReceipt(
            1, recording.workspaceId, recording.meetingId, recording.sessionId, target, manifest.sha256,
            manifest.chunkManifestSha256, "d".repeat(64), manifest.chunks.associate { it.sequence to it.sha256 }, clock.now,
        )
        assertTrue(queue.localChunksMayEnterRecoverableCleanup(recording, manifest, done, receipt))
        // With the receipt present but only one of the two transfer items given, the gate still
        // retains the chunks.
        assertEquals(
            LocalChunkRetentionDecision.Retain("transfer_set_incomplete"),
            MeetingPackageRetentionGate.evaluate(recording, manifest, done.take(1), receipt),
        )
    }

    @Test
    fun mismatchedRemoteHashRetriesAndABackendErrorOnTheLastAttemptFailsPermanently() {
        val manifest = DesktopHandoffManifest.fromRecording(captured(), target, clock.now)
        val store = Transfers()
        // With maximumAttempts = 2, a second failure of the same item ends it permanently.
        val queue = DurableTransferQueue(store, clock, maximumAttempts = 2)
        queue.enqueue(manifest)
        // The backend accepts but reports a remote hash that differs from the expected one, so the
        // item is retried rather than marked done.
        val wrongHash = queue.runNext(true, backend { ChunkUploadOutcome.Accepted("remote-1", "e".repeat(64)) })
        wrongHash as TransferRunResult.RetryScheduled
        assertEquals(TransferFailureCode.HASH_MISMATCH, wrongHash.item.lastFailureCode)
        // The first retry is scheduled 5 s after the failed attempt.
        assertEquals(clock.now.plusSeconds(5), wrongHash.item.nextAttemptAtUtc)

        // At the unchanged time the first item is not yet due, so this run uploads the second
        // chunk and completes it.
        assertTrue(queue.runNext(true, backend { ChunkUploadOutcome.Accepted("remote-2", it.expectedSha256) }) is TransferRunResult.Completed)
        clock.now = clock.now.plusSeconds(5)
        // After 5 s the first item is due again; the thrown exception is recorded as
        // BACKEND_RETRYABLE, but this was its last allowed attempt, so it fails permanently.
        val permanent = queue.runNext(true, backend { throw IllegalStateException("socket closed") })
        permanent as TransferRunResult.FailedPermanent
        assertEquals(TransferFailureCode.BACKEND_RETRYABLE, permanent.item.lastFailureCode)
    }
}
