/*
 * Maps one runtime status sample and a queue backlog snapshot to a LiveProcessingDecision.
 * evaluate checks conditions in a fixed priority. Device limits (thermal, battery, storage) pause
 * work first. Next, hard real-time-factor, latency or backlog limits choose batching. Softer
 * thresholds then choose reduced interim output, and anything else is NORMAL. The policy holds no
 * mutable state, so each result depends only on the arguments.
 */
package ai.ogin.voice.mobilecore

class LiveProcessingPolicy(
    private val minimumBatteryPercent: Int = 15,
    private val storageReserveBytes: Long = 256L * 1024L * 1024L,
    private val reducedInterimLatencyMs: Long = 1_500L,
    private val batchedLatencyMs: Long = 4_000L,
    private val reducedInterimRealTimeFactor: Double = 1.0,
    private val batchedRealTimeFactor: Double = 2.0,
    private val reducedBatchDurationUs: Long = 10_000_000L,
    private val slowBatchDurationUs: Long = 20_000_000L,
) {
    init {
        require(minimumBatteryPercent in 1..100) { "minimum battery must be within 1..100" }
        require(storageReserveBytes >= 0L) { "storage reserve cannot be negative" }
        // The order batched >= reduced matters because evaluate tests the batched threshold first.
        // If the order were reversed, the reduced branch could never be reached.
        require(reducedInterimLatencyMs > 0L && batchedLatencyMs >= reducedInterimLatencyMs) {
            "latency thresholds must be positive and ordered"
        }
        require(
            reducedInterimRealTimeFactor.isFinite() &&
                reducedInterimRealTimeFactor > 0.0 &&
                batchedRealTimeFactor.isFinite() &&
                batchedRealTimeFactor >= reducedInterimRealTimeFactor,
        ) { "real-time factor thresholds must be finite, positive, and ordered" }
        require(reducedBatchDurationUs > 0L && slowBatchDurationUs >= reducedBatchDurationUs) {
            "batch durations must be positive and ordered"
        }
    }

    fun evaluate(
        input: LiveRuntimeStatusInput,
        backlog: LiveAsrQueueSnapshot,
    ): LiveProcessingDecision =
        when {
            // Any thermal level outside these three falls through to the remaining checks.
            input.thermalLevel in setOf(ThermalLevel.SEVERE, ThermalLevel.CRITICAL, ThermalLevel.EMERGENCY) ->
                paused(input, LiveFailureCode.THERMAL_LIMIT)

            // Charging overrides low battery. At 10 percent with the default minimum of 15, work
            // pauses only when charging is false.
            !input.charging && input.batteryPercent < minimumBatteryPercent ->
                paused(input, LiveFailureCode.BATTERY_LIMIT)

            // The comparison is strict, so exactly 256 MiB free with the default reserve does not
            // pause.
            input.storageAvailableBytes < storageReserveBytes -> paused(input, LiveFailureCode.STORAGE_LIMIT)

            // A null factor or latency never matches a threshold, so missing metrics keep the mode
            // unchanged. Batching uses >= and reduction uses >: with the defaults, a factor of 2.0
            // batches, 1.5 reduces, and exactly 1.0 stays NORMAL.
            input.realTimeFactor?.let { it >= batchedRealTimeFactor } == true ->
                batched(input, LiveFailureCode.REAL_TIME_FACTOR_LIMIT)

            input.endToEndLatencyMs?.let { it >= batchedLatencyMs } == true ->
                batched(input, LiveFailureCode.LATENCY_LIMIT)

            // Backlog is checked after the hard metric limits, so when both apply the reason names
            // the metric.
            backlog.isBacklogged -> batched(input, LiveFailureCode.BACKLOG_LIMIT)

            input.realTimeFactor?.let { it > reducedInterimRealTimeFactor } == true ->
                reduced(input, LiveFailureCode.REAL_TIME_FACTOR_LIMIT)

            input.endToEndLatencyMs?.let { it > reducedInterimLatencyMs } == true ->
                reduced(input, LiveFailureCode.LATENCY_LIMIT)

            else ->
                LiveProcessingDecision(
                    mode = LiveProcessingMode.NORMAL,
                    acceptNewAsrWork = true,
                    emitInterimSegments = true,
                    targetBatchDurationUs = 0L,
                    reasonCode = null,
                    observedAtUtc = input.observedAtUtc,
                )
        }

    /**
     * REDUCED_INTERIM still accepts work but drops interim segments and targets the shorter batch
     * duration.
     */
    private fun reduced(
        input: LiveRuntimeStatusInput,
        reason: LiveFailureCode,
    ) = LiveProcessingDecision(
        mode = LiveProcessingMode.REDUCED_INTERIM,
        acceptNewAsrWork = true,
        emitInterimSegments = false,
        targetBatchDurationUs = reducedBatchDurationUs,
        reasonCode = reason,
        observedAtUtc = input.observedAtUtc,
    )

    /**
     * BATCHED differs from reduced only in its mode and the longer batch duration.
     */
    private fun batched(
        input: LiveRuntimeStatusInput,
        reason: LiveFailureCode,
    ) = LiveProcessingDecision(
        mode = LiveProcessingMode.BATCHED,
        acceptNewAsrWork = true,
        emitInterimSegments = false,
        targetBatchDurationUs = slowBatchDurationUs,
        reasonCode = reason,
        observedAtUtc = input.observedAtUtc,
    )

    /**
     * PAUSED stops new ASR work and reuses the slow batch duration. LiveProcessingDecision allows
     * this because it only requires the duration to be non-negative outside NORMAL.
     */
    private fun paused(
        input: LiveRuntimeStatusInput,
        reason: LiveFailureCode,
    ) = LiveProcessingDecision(
        mode = LiveProcessingMode.PAUSED,
        acceptNewAsrWork = false,
        emitInterimSegments = false,
        targetBatchDurationUs = slowBatchDurationUs,
        reasonCode = reason,
        observedAtUtc = input.observedAtUtc,
    )
}
