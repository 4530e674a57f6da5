/*
 * Drives one recording session through its lifecycle as a chain of immutable snapshots held in
 * RecordingSessionStore. Every mutating call loads the current snapshot, runs a validating
 * transform over it, and writes the result with a compare-and-set keyed on the previous version. A
 * transform that returns the same instance is treated as an idempotent replay and nothing is
 * written. The normal order is create, prepare, markReady, start, optional pause and resume, stop,
 * beginFinalizing, finalizeManifest, then markCaptured. Capture failures branch to
 * FAILED_RECOVERABLE and RECOVERING and then back to the remembered state, or end in FAILED_FATAL.
 */
package ai.ogin.voice.mobilecore

import java.time.Clock
import java.time.Instant

/**
 * Pure recording-session authority. It serializes legal transitions through a compare-and-set store,
 * validates consent/provenance before capture, and treats non-capture subsystem failures as optional.
 */
class RecordingSessionMachine(
    private val store: RecordingSessionStore,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Read-only lookup; an unknown id fails with IllegalArgumentException from requireNotNull
     * rather than returning null.
     */
    fun snapshot(sessionId: String): RecordingSessionSnapshot {
        requirePortableId("session id", sessionId)
        return requireNotNull(store.load(sessionId)) { "recording session not found: $sessionId" }
    }

    /**
     * Builds the first snapshot in IDLE at version 0, so the first successful update writes
     * version 1.
     */
    fun create(
        workspaceId: String,
        meetingId: String,
        sessionId: String,
        consent: CaptureConsent,
        provenance: CaptureProvenance,
    ): RecordingSessionSnapshot {
        require(consent.recordingApproved) { "recording requires an approved consent snapshot" }
        // One clock read serves both the future-date checks and the stored timestamps, so
        // createdAtUtc can never precede the consent or probe instants accepted here; a timestamp
        // equal to now passes because only isAfter rejects.
        val now = clock.instant()
        require(!consent.capturedAtUtc.isAfter(now)) { "recording consent is future-dated" }
        require(!provenance.probedAtUtc.isAfter(now)) { "input capability probe is future-dated" }
        val session = RecordingSessionSnapshot(
            workspaceId = workspaceId,
            meetingId = meetingId,
            sessionId = sessionId,
            state = RecordingState.IDLE,
            version = 0L,
            createdAtUtc = now,
            updatedAtUtc = now,
            consent = consent,
            provenance = provenance,
        )
        // A false result from insert raises IllegalStateException, so an existing session is never
        // overwritten.
        check(store.insert(session)) { "recording session already exists: $sessionId" }
        return session
    }

    /**
     * Each lifecycle wrapper names the only source states it accepts; because transition writes
     * lastReasonCode from its optional argument, every wrapper without a reason clears any reason
     * recorded earlier.
     */
    fun prepare(sessionId: String): RecordingSessionSnapshot =
        transition(sessionId, setOf(RecordingState.IDLE), RecordingState.PREPARING)

    fun markReady(sessionId: String): RecordingSessionSnapshot =
        transition(sessionId, setOf(RecordingState.PREPARING), RecordingState.READY)

    fun start(sessionId: String): RecordingSessionSnapshot =
        transition(sessionId, setOf(RecordingState.READY), RecordingState.RECORDING)

    /**
     * Pause records USER_REQUEST, and resume clears it again.
     */
    fun pause(sessionId: String): RecordingSessionSnapshot =
        transition(
            sessionId,
            setOf(RecordingState.RECORDING),
            RecordingState.PAUSED,
            CaptureReasonCode.USER_REQUEST,
        )

    fun resume(sessionId: String): RecordingSessionSnapshot =
        transition(sessionId, setOf(RecordingState.PAUSED), RecordingState.RECORDING)

    /**
     * Both RECORDING and PAUSED may stop, so a paused session does not need to resume first.
     */
    fun stop(sessionId: String): RecordingSessionSnapshot =
        transition(
            sessionId,
            setOf(RecordingState.RECORDING, RecordingState.PAUSED),
            RecordingState.STOPPING,
            CaptureReasonCode.USER_REQUEST,
        )

    fun beginFinalizing(sessionId: String): RecordingSessionSnapshot =
        transition(sessionId, setOf(RecordingState.STOPPING), RecordingState.FINALIZING)

    /**
     * The future-date check reads the clock again at call time, separately from the later
     * timestamp read.
     */
    fun registerProbedInput(sessionId: String, input: CaptureProvenance): RecordingSessionSnapshot =
        update(sessionId) { current ->
            require(!input.probedAtUtc.isAfter(now())) { "input capability probe is future-dated" }
            require(
                current.state in setOf(
                    RecordingState.READY,
                    RecordingState.RECORDING,
                    RecordingState.PAUSED,
                    RecordingState.RECOVERING,
                ),
            ) { "input changes require an active or recovering capture session" }
            // Only the latest entry is compared, so re-probing the current input is a no-op
            // without a version bump, while returning to an older input (A, B, then A) appends A
            // again.
            if (current.inputProvenanceHistory.last() == input) return@update current
            val updatedAt = nextUpdatedAt(current)
            current.copy(
                version = current.version + 1,
                updatedAtUtc = updatedAt,
                inputProvenanceHistory = current.inputProvenanceHistory + input,
            )
        }

    /**
     * Chunks form a gapless sequence starting at 1, and a replayed sequence number must carry an
     * identical commit, which is then accepted without a write.
     */
    fun commitChunk(sessionId: String, chunk: ChunkCommit): RecordingSessionSnapshot =
        update(sessionId) { current ->
            require(current.state == RecordingState.RECORDING) {
                "chunks can only be committed while recording"
            }
            val existing = current.chunks.firstOrNull { it.sequence == chunk.sequence }
            if (existing != null) {
                require(existing == chunk) { "chunk replay conflicts with durable manifest" }
                return@update current
            }
            // With no chunks the expected sequence is 1, and after chunk 3 it is 4; addExact
            // throws ArithmeticException instead of wrapping on overflow.
            val nextSequence = Math.addExact(current.chunks.lastOrNull()?.sequence ?: 0L, 1L)
            require(chunk.sequence == nextSequence) { "chunk sequence must be contiguous" }
            val previous = current.chunks.lastOrNull()
            // For example, a previous chunk at 1_000_000 µs lasting 500_000 µs ends at 1_500_000,
            // so the next chunk may not start earlier than that.
            val previousEnd = previous?.let { Math.addExact(it.startMonotonicUs, it.durationUs) }
            require(previousEnd == null || chunk.startMonotonicUs >= previousEnd) {
                "chunk overlaps the preceding committed chunk"
            }
            // Chunks are checked against the newest registered input, so once registerProbedInput
            // appends a new device or format, chunks carrying the old provenance are rejected.
            val activeInput = current.inputProvenanceHistory.last()
            require(chunk.deviceIdSha256 == activeInput.deviceIdSha256) {
                "chunk device provenance does not match the recording session"
            }
            require(chunk.format == activeInput.actualFormat) {
                "chunk format does not match the probed actual format"
            }
            require(chunk.inputProvenanceSha256 == activeInput.sha256) {
                "chunk is not bound to the active capability-probed input"
            }
            // The first chunk has no predecessor, so its declared gap is not checked; later, a
            // chunk starting at 1_600_000 after an end of 1_500_000 must declare gapBeforeUs of
            // 100_000.
            if (previous != null) {
                val observedGap = Math.subtractExact(chunk.startMonotonicUs, requireNotNull(previousEnd))
                require(chunk.gapBeforeUs == observedGap) {
                    "declared chunk gap does not match monotonic timing"
                }
            }
            val updatedAt = nextUpdatedAt(current)
            current.copy(
                version = current.version + 1,
                updatedAtUtc = updatedAt,
                chunks = current.chunks + chunk,
            )
        }

    /**
     * Stores the hash computed over the committed chunks; calling it again with the same chunks
     * finds the stored hash equal and writes nothing.
     */
    fun finalizeManifest(sessionId: String): RecordingSessionSnapshot =
        update(sessionId) { current ->
            require(current.state == RecordingState.FINALIZING) {
                "manifest finalization requires finalizing state"
            }
            require(current.chunks.isNotEmpty()) { "cannot finalize an empty recording" }
            val hash = current.computedChunkManifestSha256()
            if (current.chunkManifestSha256 == hash) return@update current
            val updatedAt = nextUpdatedAt(current)
            current.copy(version = current.version + 1, updatedAtUtc = updatedAt, chunkManifestSha256 = hash)
        }

    /**
     * A repeat call with the same audio hash on a CAPTURED session returns it unchanged, while a
     * different hash is rejected, so the captured audio reference cannot be replaced.
     */
    fun markCaptured(sessionId: String, originalAudioSha256: String): RecordingSessionSnapshot =
        update(sessionId) { current ->
            if (current.state == RecordingState.CAPTURED) {
                require(current.originalAudioSha256 == originalAudioSha256) {
                    "captured original audio is immutable"
                }
                return@update current
            }
            require(current.state == RecordingState.FINALIZING) {
                "capture completion requires finalizing state"
            }
            // This fails when finalizeManifest has not stored a hash matching the current chunk
            // list.
            require(current.chunkManifestSha256 == current.computedChunkManifestSha256()) {
                "durable chunk manifest must be finalized and unchanged"
            }
            // The hash format is validated only after the state and manifest checks pass.
            requireSha256("original audio hash", originalAudioSha256)
            val updatedAt = nextUpdatedAt(current)
            current.copy(
                state = RecordingState.CAPTURED,
                version = current.version + 1,
                updatedAtUtc = updatedAt,
                lastReasonCode = null,
                originalAudioSha256 = originalAudioSha256,
            )
        }

    /**
     * The reason is validated before the session is loaded, and the state is left unchanged. Every
     * call bumps the version even when the reason repeats, and any later lifecycle transition
     * clears the reason.
     */
    fun noteNonCaptureFailure(sessionId: String, reason: CaptureReasonCode): RecordingSessionSnapshot {
        require(
            reason in setOf(
                CaptureReasonCode.ASR_UNAVAILABLE,
                CaptureReasonCode.NETWORK_UNAVAILABLE,
                CaptureReasonCode.PREVIEW_THERMAL_LIMIT,
                CaptureReasonCode.PREVIEW_BATTERY_LIMIT,
                CaptureReasonCode.PREVIEW_STORAGE_LIMIT,
            ),
        ) { "reason is not an optional subsystem failure" }
        return update(sessionId) { current ->
            require(current.state !in terminalStates) { "terminal session is immutable" }
            val updatedAt = nextUpdatedAt(current)
            current.copy(
                version = current.version + 1,
                updatedAtUtc = updatedAt,
                lastReasonCode = reason,
            )
        }
    }

    /**
     * Any non-terminal state, including IDLE or FINALIZING, can fail recoverably, and the state it
     * came from is remembered as the return target.
     */
    fun failRecoverable(sessionId: String, reason: CaptureReasonCode): RecordingSessionSnapshot {
        require(
            reason in setOf(
                CaptureReasonCode.AUDIO_DEVICE_DISCONNECTED,
                CaptureReasonCode.OS_AUDIO_INTERRUPTION,
                CaptureReasonCode.STORAGE_EXHAUSTED,
                CaptureReasonCode.MANIFEST_INVALID,
                CaptureReasonCode.UNEXPECTED_CAPTURE_FAILURE,
            ),
        ) { "reason is not a recoverable capture failure" }
        return update(sessionId) { current ->
            require(current.state !in terminalStates) { "terminal session cannot enter recovery" }
            // A repeated failure keeps the original target: RECORDING fails, beginRecovery moves
            // to RECOVERING, a second failure returns to FAILED_RECOVERABLE, and the target
            // remains RECORDING.
            val recoveryState = if (current.state == RecordingState.FAILED_RECOVERABLE || current.state == RecordingState.RECOVERING) {
                requireNotNull(current.recoverableFromState) { "recovery target is missing" }
            } else {
                current.state
            }
            val updatedAt = nextUpdatedAt(current)
            current.copy(
                state = RecordingState.FAILED_RECOVERABLE,
                version = current.version + 1,
                updatedAtUtc = updatedAt,
                recoverableFromState = recoveryState,
                lastReasonCode = reason,
            )
        }
    }

    /**
     * The recovery target set by failRecoverable carries over, while the failure reason is cleared
     * by transition.
     */
    fun beginRecovery(sessionId: String): RecordingSessionSnapshot =
        transition(
            sessionId,
            setOf(RecordingState.FAILED_RECOVERABLE),
            RecordingState.RECOVERING,
        )

    /**
     * Either returns to the remembered state or, when captureCompleted is true, jumps directly to
     * CAPTURED, provided the audio hash is valid and the stored manifest hash still matches the
     * chunks.
     */
    fun completeRecovery(
        sessionId: String,
        captureCompleted: Boolean = false,
        recoveredOriginalAudioSha256: String? = null,
    ): RecordingSessionSnapshot =
        update(sessionId) { current ->
            require(current.state == RecordingState.RECOVERING) { "session is not recovering" }
            val recovered = if (captureCompleted) {
                RecordingState.CAPTURED
            } else {
                requireNotNull(current.recoverableFromState) { "recovery target is missing" }
            }
            if (recovered == RecordingState.CAPTURED) {
                requireNotNull(recoveredOriginalAudioSha256) {
                    "captured recovery requires original audio hash"
                }
                requireSha256("recovered original audio hash", recoveredOriginalAudioSha256)
                require(current.chunkManifestSha256 == current.computedChunkManifestSha256()) {
                    "captured recovery requires a verified chunk manifest"
                }
            } else {
                // For a non-captured recovery the hash must be absent, so the elvis below keeps
                // the existing originalAudioSha256.
                require(recoveredOriginalAudioSha256 == null) {
                    "original audio hash is only accepted for completed capture recovery"
                }
            }
            val updatedAt = nextUpdatedAt(current)
            // Clearing recoverableFromState means a new failure after recovery records a fresh
            // target.
            current.copy(
                state = recovered,
                version = current.version + 1,
                updatedAtUtc = updatedAt,
                recoverableFromState = null,
                lastReasonCode = null,
                originalAudioSha256 = recoveredOriginalAudioSha256
                    ?: current.originalAudioSha256,
            )
        }

    /**
     * Only capture-failure reasons are accepted, and any state except CAPTURED can become fatal. A
     * repeat with the same reason returns unchanged, while a different reason is rejected.
     */
    fun failFatal(sessionId: String, reason: CaptureReasonCode): RecordingSessionSnapshot {
        require(reason in captureFailureReasons) {
            "optional ASR, network, or preview failures cannot make capture fatal"
        }
        return update(sessionId) { current ->
            require(current.state != RecordingState.CAPTURED) { "captured session is immutable" }
            if (current.state == RecordingState.FAILED_FATAL) {
                require(current.lastReasonCode == reason) { "fatal failure is immutable" }
                return@update current
            }
            val updatedAt = nextUpdatedAt(current)
            current.copy(
                state = RecordingState.FAILED_FATAL,
                version = current.version + 1,
                updatedAtUtc = updatedAt,
                recoverableFromState = null,
                lastReasonCode = reason,
            )
        }
    }

    /**
     * All simple transitions go through this helper, which bumps the version and overwrites
     * lastReasonCode with the given reason or null.
     */
    private fun transition(
        sessionId: String,
        allowed: Set<RecordingState>,
        target: RecordingState,
        reason: CaptureReasonCode? = null,
    ): RecordingSessionSnapshot = update(sessionId) { current ->
        require(current.state in allowed) { "invalid recording transition: ${current.state} -> $target" }
        val updatedAt = nextUpdatedAt(current)
        current.copy(
            state = target,
            version = current.version + 1,
            updatedAtUtc = updatedAt,
            lastReasonCode = reason,
        )
    }

    /**
     * This is the single write path. Exceptions thrown inside transform propagate before any store
     * write, leaving the stored snapshot untouched.
     */
    private fun update(
        sessionId: String,
        transform: (RecordingSessionSnapshot) -> RecordingSessionSnapshot,
    ): RecordingSessionSnapshot {
        requirePortableId("session id", sessionId)
        val current = requireNotNull(store.load(sessionId)) { "recording session not found: $sessionId" }
        val updated = transform(current)
        // Identity, not equality, marks a no-op, so transforms must return the loaded instance
        // itself to skip the write.
        if (updated === current) return current
        // Guards against a transform that forgets to bump the version or bumps it by more than
        // one, which would break the compare-and-set chain.
        check(updated.version == current.version + 1) { "state update must advance one version" }
        // The store is expected to accept the write only while it still holds the loaded version.
        // If a concurrent writer got there first, nothing is retried, and the caller must reload
        // and reapply.
        if (!store.compareAndSet(current.version, updated)) throw StaleRecordingSessionException(sessionId)
        return updated
    }

    private fun now(): Instant = clock.instant()
    /**
     * Keeps updatedAtUtc from moving backwards when the clock regresses: if the stored value is at
     * 5 s and the clock reads 3 s, the result stays at 5 s.
     */
    private fun nextUpdatedAt(current: RecordingSessionSnapshot): Instant {
        val observed = now()
        return if (observed.isBefore(current.updatedAtUtc)) current.updatedAtUtc else observed
    }

    /**
     * terminalStates blocks noteNonCaptureFailure and failRecoverable, and captureFailureReasons
     * limits which reasons failFatal accepts.
     */
    private companion object {
        val terminalStates = setOf(RecordingState.CAPTURED, RecordingState.FAILED_FATAL)
        val captureFailureReasons = setOf(
            CaptureReasonCode.AUDIO_DEVICE_DISCONNECTED,
            CaptureReasonCode.OS_AUDIO_INTERRUPTION,
            CaptureReasonCode.STORAGE_EXHAUSTED,
            CaptureReasonCode.MANIFEST_INVALID,
            CaptureReasonCode.UNEXPECTED_CAPTURE_FAILURE,
        )
    }
}
