/*
 * Tracks one live transcription session: the transport connection state, a bounded queue of PCM
 * work for ASR, the runtime processing decision and a transcript built from incoming events.
 * Callers move the connection through beginConnecting, markLive, markRetrying and markOffline.
 * They feed audio through observe, pull work with nextForDispatch (which hands out work only while
 * LIVE) and confirm it with acknowledgeWork. Transcript events must pass the dedupe,
 * stable-rollback and ordering checks before a segment is stored. Every public method is
 * synchronized on the instance, each state change bumps the version reported by snapshot, and stop
 * is final.
 */
package ai.ogin.voice.mobilecore

import java.time.Clock

class LiveTranscriptionSession(
    val sessionId: String,
    backlogLimits: LiveBacklogLimits,
    private val processingPolicy: LiveProcessingPolicy = LiveProcessingPolicy(),
    private val clock: Clock = Clock.systemUTC(),
    private val maxRecentSegments: Int = 256,
    private val maxRememberedEvents: Int = 2048,
    private val maxRememberedStableSegments: Int = 1024,
) {
    init {
        requirePortableId("LIVE session id", sessionId)
        // The recent window is capped at 1..4096, and the dedupe and stable windows must each be
        // at least as large, so with the defaults of 256, 2048 and 1024 every segment still shown
        // has its event and stable marker remembered.
        require(maxRecentSegments in 1..4096) { "recent transcript window must be bounded" }
        require(maxRememberedEvents in maxRecentSegments..65_536) {
            "event dedupe window must cover the recent transcript window and remain bounded"
        }
        require(maxRememberedStableSegments in maxRecentSegments..65_536) {
            "stable rollback window must cover the recent transcript window and remain bounded"
        }
    }

    private val queue = BoundedLiveAsrQueue(backlogLimits)
    /**
     * All three maps rely on LinkedHashMap insertion order, so trimOldest evicts the entry
     * inserted earliest.
     */
    private val recentSegments = LinkedHashMap<String, LiveTranscriptSegment>()
    /**
     * Maps event id to its fingerprint, so a replay can be told apart from a conflicting reuse of
     * the same id.
     */
    private val eventFingerprints = LinkedHashMap<String, String>()
    private val stableMarkers = LinkedHashMap<String, StableMarker>()

    /**
     * A new session is OFFLINE with no attempt until beginConnecting is called.
     */
    private var transportState = LiveConnectionState.OFFLINE
    private var activeConnectionAttemptId: String? = null
    private var processingDecision: LiveProcessingDecision? = null
    private var lastFailure: LiveFailure? = null
    private var version = 0L

    private var transcriptCursor = 0L
    private var transcriptRevision = 0L
    /**
     * The furthest end time of any STABLE segment; events starting before it are rejected as
     * rollbacks.
     */
    private var stableThroughMonotonicUs = 0L
    private var detectedLanguage = LiveLanguageSignal.UNKNOWN
    private var acceptedEvents = 0L
    private var rejectedEvents = 0L

    /**
     * Reports effectiveState rather than the raw transport state, so LIVE can appear as DEGRADED
     * or BACKLOGGED.
     */
    @Synchronized
    fun snapshot(): LiveTranscriptionSessionSnapshot = LiveTranscriptionSessionSnapshot(
        sessionId = sessionId,
        state = effectiveState(),
        version = version,
        activeConnectionAttemptId = activeConnectionAttemptId,
        queue = queue.snapshot(),
        transcript = transcriptSnapshot(),
        processingDecision = processingDecision,
        lastFailure = lastFailure,
    )

    /**
     * Returns false after stop, or when the same attempt id is already CONNECTING, LIVE or
     * RETRYING. A new id, or the same id after OFFLINE, starts a fresh attempt and clears the last
     * failure.
     */
    @Synchronized
    fun beginConnecting(connectionAttemptId: String): Boolean {
        requirePortableId("connection attempt id", connectionAttemptId)
        if (transportState == LiveConnectionState.STOPPED) return false
        if (activeConnectionAttemptId == connectionAttemptId && transportState in setOf(
                LiveConnectionState.CONNECTING,
                LiveConnectionState.LIVE,
                LiveConnectionState.RETRYING,
            )
        ) return false

        activeConnectionAttemptId = connectionAttemptId
        transportState = LiveConnectionState.CONNECTING
        lastFailure = null
        bumpVersion()
        return true
    }

    @Synchronized
    fun markLive(connectionAttemptId: String): Boolean {
        requirePortableId("connection attempt id", connectionAttemptId)
        // The STOPPED check comes before the id require, so a late acknowledgement after stop
        // returns false instead of throwing.
        if (transportState == LiveConnectionState.STOPPED) return false
        require(activeConnectionAttemptId == connectionAttemptId) {
            "LIVE acknowledgement does not match the active connection attempt"
        }
        // Repeating the acknowledgement while already LIVE is a no-op.
        if (transportState == LiveConnectionState.LIVE) return false

        transportState = LiveConnectionState.LIVE
        lastFailure = null
        bumpVersion()
        return true
    }

    @Synchronized
    fun markRetrying(connectionAttemptId: String, failureCode: LiveFailureCode): Boolean {
        requirePortableId("connection attempt id", connectionAttemptId)
        if (transportState == LiveConnectionState.STOPPED) return false
        require(activeConnectionAttemptId == connectionAttemptId) {
            "retry does not match the active connection attempt"
        }
        require(failureCode in retryableTransportFailures) {
            "retry state requires a sanitized retryable transport failure"
        }

        // In-flight work is requeued before the no-op check, and the call reports no change only
        // when nothing was requeued. For example, a second RATE_LIMITED retry with nothing in
        // flight returns false.
        val requeued = queue.requeueInFlightForRetry()
        if (transportState == LiveConnectionState.RETRYING &&
            lastFailure?.code == failureCode &&
            requeued == 0
        ) return false

        transportState = LiveConnectionState.RETRYING
        lastFailure = LiveFailure(code = failureCode, retryable = true, observedAtUtc = clock.instant())
        bumpVersion()
        return true
    }

    @Synchronized
    fun markOffline(failureCode: LiveFailureCode = LiveFailureCode.NETWORK_UNAVAILABLE): Boolean {
        // The code is validated before the STOPPED check, so an invalid code throws even after
        // stop. The attempt id is kept, which lets beginConnecting reuse it afterwards.
        require(failureCode in retryableTransportFailures) {
            "offline state requires a sanitized transport failure"
        }
        if (transportState == LiveConnectionState.STOPPED) return false

        val requeued = queue.requeueInFlightForRetry()
        if (transportState == LiveConnectionState.OFFLINE &&
            lastFailure?.code == failureCode &&
            requeued == 0
        ) return false

        transportState = LiveConnectionState.OFFLINE
        lastFailure = LiveFailure(code = failureCode, retryable = true, observedAtUtc = clock.instant())
        bumpVersion()
        return true
    }

    @Synchronized
    fun observe(observation: PcmObservation): LiveObservationResult {
        require(observation.chunk.recordingSessionId == sessionId) {
            "LIVE observation belongs to a different recording session"
        }
        // When the policy refuses new work, the chunk is not queued and the decision's reason code
        // is returned; requireNotNull throws if such a decision carries no reason.
        processingDecision?.let { decision ->
            if (!decision.acceptNewAsrWork) {
                return LiveObservationResult(queueResult = null, skippedByPolicy = requireNotNull(decision.reasonCode))
            }
        }
        val offer = queue.offer(LiveAsrWorkItem(observation))
        // Any offer outcome other than REJECTED_STOPPED counts as a state change.
        if (offer.status != LiveQueueOfferStatus.REJECTED_STOPPED) bumpVersion()
        return LiveObservationResult(queueResult = offer)
    }

    @Synchronized
    fun nextForDispatch(): LiveAsrWorkItem? {
        // Checks the raw transport state, so work still flows when snapshot shows DEGRADED or
        // BACKLOGGED. A missing decision does not block dispatch.
        if (
            transportState != LiveConnectionState.LIVE ||
            processingDecision?.acceptNewAsrWork == false
        ) return null
        val item = queue.nextForDispatch() ?: return null
        bumpVersion()
        return item
    }

    @Synchronized
    fun acknowledgeWork(idempotencyKey: String): Boolean {
        val acknowledged = queue.acknowledge(idempotencyKey)
        if (acknowledged) bumpVersion()
        return acknowledged
    }

    @Synchronized
    fun updateRuntime(input: LiveRuntimeStatusInput): LiveProcessingDecision {
        // The policy is always evaluated and its decision returned, but after stop it is not
        // stored.
        val decision = processingPolicy.evaluate(input, queue.snapshot())
        if (transportState != LiveConnectionState.STOPPED && decision != processingDecision) {
            processingDecision = decision
            val reasonCode = decision.reasonCode
            // A policy reason replaces lastFailure. A cleared reason erases the failure only while
            // LIVE, so a transport failure recorded while RETRYING or OFFLINE survives.
            if (reasonCode != null) {
                lastFailure = LiveFailure(code = reasonCode, retryable = true, observedAtUtc = input.observedAtUtc)
            } else if (transportState == LiveConnectionState.LIVE) {
                lastFailure = null
            }
            bumpVersion()
        }
        return decision
    }

    @Synchronized
    fun acceptTranscriptEvent(event: LiveTranscriptEvent): LiveTranscriptApplyResult {
        if (transportState == LiveConnectionState.STOPPED) {
            return LiveTranscriptApplyResult(
                accepted = false,
                rejection = LiveTranscriptRejection.STOPPED,
            )
        }
        // Only event ids still inside the dedupe window are caught here. The same id with the same
        // fingerprint is a duplicate, and with a different fingerprint it is a conflicting replay.
        eventFingerprints[event.eventId]?.let { previous ->
            val rejection = if (previous == event.fingerprintSha256) {
                LiveTranscriptRejection.DUPLICATE_EVENT
            } else {
                LiveTranscriptRejection.CONFLICTING_REPLAY
            }
            return rejectTranscriptEvent(rejection)
        }

        val stableMarker = stableMarkers[event.segmentId]
        // Rejects a segment already marked stable, or any event starting before the stable
        // frontier. For example, with a frontier of 5_000_000 an event starting at 4_900_000 is
        // refused.
        if (stableMarker != null || event.startMonotonicUs < stableThroughMonotonicUs) {
            return rejectTranscriptEvent(LiveTranscriptRejection.STABLE_ROLLBACK)
        }
        // The cursor may repeat, but the revision must strictly grow. With a current revision of
        // 7, an event with revision 7 is rejected even when its cursor is newer.
        if (event.cursor < transcriptCursor) {
            return rejectTranscriptEvent(LiveTranscriptRejection.OUT_OF_ORDER_CURSOR)
        }
        if (event.revision <= transcriptRevision) {
            return rejectTranscriptEvent(LiveTranscriptRejection.OUT_OF_ORDER_REVISION)
        }

        val segment = LiveTranscriptSegment.fromEvent(event)
        // Removing before reinserting moves an updated segment to the newest position, so trimming
        // drops the segment that has gone longest without an update.
        recentSegments.remove(segment.segmentId)
        recentSegments[segment.segmentId] = segment
        trimOldest(recentSegments, maxRecentSegments)
        eventFingerprints[event.eventId] = event.fingerprintSha256
        trimOldest(eventFingerprints, maxRememberedEvents)
        if (event.stability == LiveSegmentStability.STABLE) {
            // maxOf keeps the frontier from moving backwards when a stable segment ends earlier
            // than an older one.
            stableThroughMonotonicUs = maxOf(stableThroughMonotonicUs, event.endMonotonicUs)
            stableMarkers[event.segmentId] = StableMarker(
                endMonotonicUs = event.endMonotonicUs,
                fingerprintSha256 = event.fingerprintSha256,
            )
            trimOldest(stableMarkers, maxRememberedStableSegments)
        }
        // Events without a DETECTED status leave the last detected language in place.
        if (event.language.status == LiveLanguageStatus.DETECTED) {
            detectedLanguage = event.language
        }

        transcriptCursor = event.cursor
        transcriptRevision = event.revision
        // addExact throws ArithmeticException rather than wrapping on overflow.
        acceptedEvents = Math.addExact(acceptedEvents, 1L)
        bumpVersion()
        return LiveTranscriptApplyResult(accepted = true, segment = segment)
    }

    @Synchronized
    fun stop(): Boolean {
        if (transportState == LiveConnectionState.STOPPED) return false
        queue.stop()
        transportState = LiveConnectionState.STOPPED
        activeConnectionAttemptId = null
        processingDecision = null
        lastFailure = LiveFailure(
            code = LiveFailureCode.CANCELLED,
            retryable = false,
            observedAtUtc = clock.instant(),
        )
        bumpVersion()
        return true
    }

    /**
     * Refines LIVE only. Capacity degradation or a REDUCED_INTERIM, BATCHED or PAUSED mode takes
     * precedence over a backlog. Other states pass through unchanged.
     */
    private fun effectiveState(): LiveConnectionState {
        if (transportState == LiveConnectionState.STOPPED) return LiveConnectionState.STOPPED
        if (transportState != LiveConnectionState.LIVE) return transportState
        val queue = queue.snapshot()
        return when {
            // With no decision the mode is null, which is not in the set.
            queue.capacityDegraded ||
                processingDecision?.mode in setOf(
                    LiveProcessingMode.REDUCED_INTERIM,
                    LiveProcessingMode.BATCHED,
                    LiveProcessingMode.PAUSED,
                ) -> LiveConnectionState.DEGRADED
            transportState == LiveConnectionState.LIVE && queue.isBacklogged ->
                LiveConnectionState.BACKLOGGED
            else -> transportState
        }
    }

    private fun transcriptSnapshot(): LiveTranscriptSnapshot = LiveTranscriptSnapshot(
        cursor = transcriptCursor,
        revision = transcriptRevision,
        stableThroughMonotonicUs = stableThroughMonotonicUs,
        language = detectedLanguage,
        recentSegments = recentSegments.values.toList(),
        acceptedEvents = acceptedEvents,
        rejectedEvents = rejectedEvents,
        rememberedEventIds = eventFingerprints.size,
        rememberedStableSegmentIds = stableMarkers.size,
    )

    /**
     * Rejections also bump the version, so snapshot readers see the rejected count change.
     */
    private fun rejectTranscriptEvent(reason: LiveTranscriptRejection): LiveTranscriptApplyResult {
        rejectedEvents = Math.addExact(rejectedEvents, 1L)
        bumpVersion()
        return LiveTranscriptApplyResult(accepted = false, rejection = reason)
    }

    private fun bumpVersion() {
        version = Math.addExact(version, 1L)
    }

    /**
     * Drops entries in insertion order until the size fits. After a single insertion this removes
     * at most one entry.
     */
    private fun <K, V> trimOldest(map: LinkedHashMap<K, V>, maximumSize: Int) {
        while (map.size > maximumSize) {
            val oldest = map.entries.first()
            map.remove(oldest.key)
        }
    }

    /**
     * Its presence under a segment id is enough to block any later event for that segment.
     */
    private data class StableMarker(
        val endMonotonicUs: Long,
        val fingerprintSha256: String,
    )

    companion object {
        /**
         * The only codes markRetrying and markOffline accept, and each is recorded as retryable.
         * CANCELLED is set only by stop.
         */
        private val retryableTransportFailures = setOf(
            LiveFailureCode.NETWORK_UNAVAILABLE,
            LiveFailureCode.PROVIDER_UNAVAILABLE,
            LiveFailureCode.RATE_LIMITED,
            LiveFailureCode.UNEXPECTED,
        )
    }
}
