/*
 * Keeps a store-backed queue of per-chunk upload items and moves each one through the states
 * queued, in-flight, retry-wait, succeeded and permanently failed. enqueue turns every manifest
 * chunk into an item keyed for idempotent replay. runNext picks the single earliest due item,
 * leases it, calls the backend and records the outcome. recoverExpiredLeases sends stuck in-flight
 * items back to retry. Every state change goes through update, which requires exactly one version
 * step and a non-decreasing update time, and writes by compare-and-set on the prior version.
 */
package ai.ogin.voice.mobilecore

import java.time.Clock
import java.time.Duration
import java.time.Instant

/**
 * Persists transfer intent before handing bytes to a backend. It never marks local chunks deletable.
 */
class DurableTransferQueue(
    private val store: TransferQueueStore,
    private val clock: Clock = Clock.systemUTC(),
    private val leaseDuration: Duration = Duration.ofMinutes(2),
    private val offlineRetryDelay: Duration = Duration.ofSeconds(30),
    private val baseRetryDelay: Duration = Duration.ofSeconds(5),
    private val maximumRetryDelay: Duration = Duration.ofMinutes(30),
    private val maximumAttempts: Int = 8,
) {
    /**
     * All timing settings must be strictly positive, and maximumRetryDelay must be at least
     * baseRetryDelay, because scheduleRetryOrFail clamps every computed delay down to the maximum.
     */
    init {
        require(!leaseDuration.isNegative && !leaseDuration.isZero) { "lease must be positive" }
        require(!offlineRetryDelay.isNegative && !offlineRetryDelay.isZero) {
            "offline retry delay must be positive"
        }
        require(!baseRetryDelay.isNegative && !baseRetryDelay.isZero) {
            "base retry delay must be positive"
        }
        require(maximumRetryDelay >= baseRetryDelay) { "maximum retry must cover base retry" }
        require(maximumAttempts > 0) { "maximum attempts must be positive" }
    }

    /**
     * Replaying a manifest returns the stored items rather than duplicates. A refused insert is
     * treated as a lost race with another enqueuer, so the winning row is reloaded and must match
     * the candidate, otherwise the call throws.
     */
    fun enqueue(manifest: DesktopHandoffManifest): List<TransferQueueItem> = manifest.chunks.map { chunk ->
        val item = TransferQueueItem.fromManifest(manifest, chunk, clock.instant())
        val existingFirst = store.load(item.idempotencyKey)
        if (existingFirst != null) {
            validateIdempotentReplay(existingFirst, item)
        } else {
            if (!store.insert(item)) {
                // If insert refused the item but nothing can be loaded afterwards, the refusal was
                // not a duplicate, and requireNotNull throws IllegalArgumentException.
                val existingAfterRace = requireNotNull(store.load(item.idempotencyKey)) {
                    "concurrently enqueued transfer is not durable"
                }
                validateIdempotentReplay(existingAfterRace, item)
            } else {
                item
            }
        }
    }

    /**
     * Handles at most one item per call. An item is due when it is QUEUED or RETRY_WAIT with
     * nextAttemptAtUtc at or before now. Ties break by creation time, then chunk sequence, then
     * key, so two items due at the same instant and created together run sequence 1 before
     * sequence 2.
     */
    fun runNext(networkAvailable: Boolean, backend: ChunkTransferBackend): TransferRunResult {
        val now = clock.instant()
        val due = store.list()
            .asSequence()
            .filter { it.state in setOf(TransferState.QUEUED, TransferState.RETRY_WAIT) }
            .filter { !it.nextAttemptAtUtc.isAfter(now) }
            .sortedWith(
                compareBy<TransferQueueItem> { it.nextAttemptAtUtc }
                    .thenBy { it.createdAtUtc }
                    .thenBy { it.chunk.sequence }
                    .thenBy { it.idempotencyKey },
            )
            .firstOrNull()
            ?: return TransferRunResult.NothingDue

        // An offline deferral leaves attemptCount untouched, so a network outage never uses up
        // maximumAttempts; the item only waits offlineRetryDelay.
        if (!networkAvailable) {
            val retry = update(due) {
                it.copy(
                    state = TransferState.RETRY_WAIT,
                    version = it.version + 1,
                    leaseUntilUtc = null,
                    updatedAtUtc = now,
                    nextAttemptAtUtc = now.plus(offlineRetryDelay),
                    lastFailureCode = TransferFailureCode.OFFLINE,
                )
            }
            return TransferRunResult.DeferredOffline(retry)
        }

        // The lease is stored before the upload, so a crash during the upload leaves an IN_FLIGHT
        // item that recoverExpiredLeases can reclaim after leaseDuration. addExact throws on Int
        // overflow instead of wrapping.
        val leased = update(due) {
            it.copy(
                state = TransferState.IN_FLIGHT,
                version = it.version + 1,
                attemptCount = Math.addExact(it.attemptCount, 1),
                updatedAtUtc = now,
                leaseUntilUtc = now.plus(leaseDuration),
                lastFailureCode = null,
            )
        }
        // Any RuntimeException from the backend counts as retryable. Other throwables propagate
        // and leave the item IN_FLIGHT until its lease expires.
        val outcome = try {
            backend.upload(leased.toUploadRequest())
        } catch (e: RuntimeException) {
            return scheduleRetryOrFail(leased, TransferFailureCode.BACKEND_RETRYABLE)
        }
        return when (outcome) {
            is ChunkUploadOutcome.Accepted -> try {
                accept(leased, outcome)
            } catch (e: IllegalArgumentException) {
                scheduleRetryOrFail(leased, TransferFailureCode.BACKEND_RESPONSE_INVALID)
            }
            ChunkUploadOutcome.RetryableFailure -> scheduleRetryOrFail(
                leased,
                TransferFailureCode.BACKEND_RETRYABLE,
            )
            ChunkUploadOutcome.PermanentFailure -> permanentlyFail(
                leased,
                TransferFailureCode.BACKEND_PERMANENT,
            )
        }
    }

    /**
     * Returns the number of IN_FLIGHT items whose lease ended at or before now. Each one is
     * retried or failed, and the attempt it was leased for still counts. requireNotNull relies on
     * runNext setting a lease whenever it marks an item IN_FLIGHT.
     */
    fun recoverExpiredLeases(): Int {
        val now = clock.instant()
        return store.list()
            .filter { item ->
                item.state == TransferState.IN_FLIGHT &&
                    !requireNotNull(item.leaseUntilUtc).isAfter(now)
            }
            .onEach { expired ->
                scheduleRetryOrFail(expired, TransferFailureCode.LEASE_EXPIRED)
            }
            .size
    }

    /**
     * Delegates entirely to MeetingPackageRetentionGate and returns true only for the
     * EligibleForRecoverableCleanup decision; the queue never deletes chunks itself.
     */
    fun localChunksMayEnterRecoverableCleanup(
        recording: RecordingSessionSnapshot,
        manifest: DesktopHandoffManifest,
        transfers: List<TransferQueueItem>,
        receipt: MeetingPackageReceipt?,
    ): Boolean =
        MeetingPackageRetentionGate.evaluate(recording, manifest, transfers, receipt) ==
            LocalChunkRetentionDecision.EligibleForRecoverableCleanup

    private fun accept(
        item: TransferQueueItem,
        accepted: ChunkUploadOutcome.Accepted,
    ): TransferRunResult {
        // The fields are checked for format before the hashes are compared. A malformed hash
        // throws, while a well-formed but different hash schedules a retry that still counts the
        // attempt.
        requirePortableId("remote artifact id", accepted.remoteArtifactId)
        requireSha256("remote chunk hash", accepted.remoteSha256)
        if (accepted.remoteSha256 != item.chunk.sha256) {
            return scheduleRetryOrFail(item, TransferFailureCode.HASH_MISMATCH)
        }
        val succeeded = update(item) {
            it.copy(
                state = TransferState.SUCCEEDED,
                version = it.version + 1,
                leaseUntilUtc = null,
                remoteArtifactId = accepted.remoteArtifactId,
                verifiedRemoteSha256 = accepted.remoteSha256,
                lastFailureCode = null,
                updatedAtUtc = clock.instant(),
            )
        }
        return TransferRunResult.Completed(succeeded)
    }

    /**
     * Exponential backoff: the delay is base times 2^(attemptCount-1), capped at
     * maximumRetryDelay. With the defaults, attempt 1 waits 5 s and attempt 4 waits 40 s. Once
     * attemptCount reaches maximumAttempts (the eighth attempt by default), the item fails
     * permanently instead of waiting.
     */
    private fun scheduleRetryOrFail(
        item: TransferQueueItem,
        failureCode: TransferFailureCode,
    ): TransferRunResult {
        if (item.attemptCount >= maximumAttempts) {
            return permanentlyFail(item, failureCode)
        }
        val now = clock.instant()
        // Clamping to 0..30 keeps the shift positive and bounded, including for an attemptCount of
        // 0.
        val exponent = (item.attemptCount - 1).coerceIn(0, 30)
        val multiplier = 1L shl exponent
        // If the product overflows the Duration range, the delay falls back to the maximum.
        val requestedDelay = try {
            baseRetryDelay.multipliedBy(multiplier)
        } catch (e: ArithmeticException) {
            maximumRetryDelay
        }
        val delay = if (requestedDelay > maximumRetryDelay) maximumRetryDelay else requestedDelay
        val retry = update(item) {
            it.copy(
                state = TransferState.RETRY_WAIT,
                version = it.version + 1,
                leaseUntilUtc = null,
                updatedAtUtc = now,
                nextAttemptAtUtc = now.plus(delay),
                lastFailureCode = failureCode,
            )
        }
        return TransferRunResult.RetryScheduled(retry)
    }

    /**
     * Leaves attemptCount and nextAttemptAtUtc as they were. Neither runNext nor
     * recoverExpiredLeases selects FAILED_PERMANENT, so the item stays terminal.
     */
    private fun permanentlyFail(
        item: TransferQueueItem,
        failureCode: TransferFailureCode,
    ): TransferRunResult {
        val failed = update(item) {
            it.copy(
                state = TransferState.FAILED_PERMANENT,
                version = it.version + 1,
                leaseUntilUtc = null,
                lastFailureCode = failureCode,
                updatedAtUtc = clock.instant(),
            )
        }
        return TransferRunResult.FailedPermanent(failed)
    }

    /**
     * All writes go through here. The check failures throw IllegalStateException, which runNext
     * does not catch, so a concurrent change aborts the call and leaves the store at the other
     * writer's version.
     */
    private fun update(
        current: TransferQueueItem,
        transform: (TransferQueueItem) -> TransferQueueItem,
    ): TransferQueueItem {
        val updated = transform(current)
        check(updated.version == current.version + 1) { "queue update must advance one version" }
        check(!updated.updatedAtUtc.isBefore(current.updatedAtUtc)) {
            "queue update time cannot move backwards"
        }
        check(store.compareAndSet(current.version, updated)) {
            "transfer queue item changed concurrently"
        }
        return updated
    }

    /**
     * Compares only the fields that identify the chunk and its destination. State, attempts and
     * timestamps may differ, because a replay can find an item that is already in progress or
     * finished.
     */
    private fun validateIdempotentReplay(
        existing: TransferQueueItem,
        candidate: TransferQueueItem,
    ): TransferQueueItem {
        require(
            existing.chunk == candidate.chunk &&
                existing.workspaceId == candidate.workspaceId &&
                existing.meetingId == candidate.meetingId &&
                existing.sessionId == candidate.sessionId &&
                existing.targetDeviceIdSha256 == candidate.targetDeviceIdSha256 &&
                existing.handoffManifestSha256 == candidate.handoffManifestSha256,
        ) { "idempotency key conflicts with an existing transfer" }
        return existing
    }

    /**
     * Sends only identity and chunk fields. Queue bookkeeping such as version and attempt count,
     * and the chunk's metadata hash, stay local.
     */
    private fun TransferQueueItem.toUploadRequest() = ChunkUploadRequest(
        idempotencyKey = idempotencyKey,
        workspaceId = workspaceId,
        meetingId = meetingId,
        sessionId = sessionId,
        targetDeviceIdSha256 = targetDeviceIdSha256,
        relativePath = chunk.relativePath,
        expectedSha256 = chunk.sha256,
        byteCount = chunk.byteCount,
    )
}
