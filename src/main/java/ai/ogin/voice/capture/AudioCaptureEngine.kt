/*
 * Opens a microphone input on a chosen device by trying sample rates, channel counts and audio
 * sources in turn until the platform grants a configuration that records on the requested route.
 * Each candidate is built, pinned to the device, optionally given a noise suppressor, started, and
 * then checked against its effective format and route; rejected candidates are released before the
 * next is tried. The probe path reuses the same open sequence and always releases what it opened.
 * The companion also turns raw 16-bit PCM buffers into per-channel level percentages.
 */
package ai.ogin.voice.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max

internal class AudioCaptureEngine(
    private val context: Context,
) {
    /**
     * Walks rate candidates in the outer loop, channel counts inside, and sources innermost,
     * returning the first accepted candidate; the caller then owns the returned recorder and
     * suppressor and must release them. Without a success, it throws a reason chosen from what the
     * attempts observed.
     */
    fun open(
        deviceId: Int,
        requestedChannelCount: Int? = null,
        noiseSuppressionRequested: Boolean = false,
    ): OpenedAudioInput {
        if (
            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("record_audio_permission_missing")
        }
        // Only mono or stereo may be forced; null leaves the choice to the candidate planner.
        require(requestedChannelCount == null || requestedChannelCount in 1..2)
        // Fails fast when the platform reports no suppression capability, before any recorder is
        // created.
        if (
            noiseSuppressionRequested &&
            !AndroidNoiseSuppression.capability().available
        ) {
            throw SafeCaptureException(CaptureFailureReason.NOISE_SUPPRESSION_UNAVAILABLE)
        }
        val catalog = AudioInputCatalog(context)
        val selected = catalog.find(deviceId)
            ?: throw IllegalArgumentException("selected_audio_input_missing")
        val (device, descriptor) = selected
        val channelCandidates = AudioCandidatePlanner.channelCounts(
            requestedChannelCount,
            descriptor.supportsStereo,
            descriptor.channelCounts.isEmpty(),
        )
        // Rates the device advertises come first, but only those also in the fallback list; then
        // the full fallback list follows, and distinct removes repeats. Example: advertised
        // [16000, 96000] on a non-Bluetooth input gives [16000, 48000, 44100, 32000].
        val rateCandidates = buildList {
            val floor = if (descriptor.isBluetooth)
                SUPPORTED_SAMPLE_RATES + BLUETOOTH_SCO_SAMPLE_RATE
            else
                SUPPORTED_SAMPLE_RATES
            addAll(descriptor.sampleRates.filter(floor::contains))
            addAll(floor)
        }.distinct()

        var lastFailure: Throwable? = null
        var noiseSuppressionAttempted = false
        var noiseSuppressionApplied = false
        // Tracks routes that were offered but rejected, separately from exceptions.
        var routeMismatchObserved = false
        // Bounds the total time spent trying candidates.
        val attemptDeadlineMs = SystemClock.elapsedRealtime() + OPEN_ATTEMPT_BUDGET_MS
        rateLoop@ for (sampleRateHz in rateCandidates) {
            for (channelCount in channelCandidates) {
                val channelMask = if (channelCount == 2) {
                    AudioFormat.CHANNEL_IN_STEREO
                } else {
                    AudioFormat.CHANNEL_IN_MONO
                }
                val minimumBufferSize = AudioRecord.getMinBufferSize(
                    sampleRateHz,
                    channelMask,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                // A zero or negative result means this rate and mask cannot be recorded at all, so
                // every source is skipped for it.
                if (minimumBufferSize <= 0) continue
                val audioSources = if (noiseSuppressionRequested) {
                    PROCESSED_AUDIO_SOURCES
                } else {
                    AUDIO_SOURCES
                }
                sourceLoop@ for (audioSource in audioSources) {
                    // Checked before each build, and the labeled break leaves all three loops, so
                    // the failure reasons gathered so far decide the thrown error.
                    if (SystemClock.elapsedRealtime() >= attemptDeadlineMs) break@rateLoop
                    var record: AudioRecord? = null
                    var noiseSuppressor: NoiseSuppressor? = null
                    try {
                        // Buffer size is twice the minimum or rateHz × channels bytes, whichever
                        // is larger; at 48000 Hz stereo that is 96000 bytes, half a second of
                        // 16-bit frames.
                        val created = AudioRecord.Builder()
                            .setAudioSource(audioSource)
                            .setAudioFormat(
                                AudioFormat.Builder()
                                    .setSampleRate(sampleRateHz)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setChannelMask(channelMask)
                                    .build()
                            )
                            .setBufferSizeInBytes(maxOf(minimumBufferSize * 2, sampleRateHz * channelCount))
                            .build()
                        record = created
                        // An uninitialized recorder is released and the next source is tried
                        // without counting it as a failure.
                        if (created.state != AudioRecord.STATE_INITIALIZED) {
                            created.release()
                            record = null
                            continue@sourceLoop
                        }
                        if (!created.setPreferredDevice(device)) {
                            // The preferred device was rejected: treat it as a route mismatch.
                            routeMismatchObserved = true
                            created.release()
                            record = null
                            continue@sourceLoop
                        }
                        // Only one of a null suppressor or a failed enable rejects the candidate;
                        // each path releases both objects so nothing leaks into the next attempt.
                        val suppressionStatus = if (noiseSuppressionRequested) {
                            noiseSuppressionAttempted = true
                            val suppressor = NoiseSuppressor.create(created.audioSessionId)
                            noiseSuppressor = suppressor
                            if (suppressor == null) {
                                created.release()
                                record = null
                                continue@sourceLoop
                            }
                            val enableStatus = suppressor.setEnabled(true)
                            if (enableStatus != AudioEffect.SUCCESS || !suppressor.enabled) {
                                suppressor.release()
                                noiseSuppressor = null
                                created.release()
                                record = null
                                continue@sourceLoop
                            }
                            noiseSuppressionApplied = true
                            "applied"
                        } else {
                            "off_by_user"
                        }
                        // Recording must start before the effective rate, channel count and routed
                        // device can be read for verification.
                        created.startRecording()
                        // The platform may not grant the requested configuration. Verify the
                        // effective format and the routed device before accepting the candidate.
                        val effectiveSampleRate = created.sampleRate
                        val effectiveChannels = created.channelCount
                        val routedDevice = created.routedDevice
                        val verified = AudioCandidateVerifier.accepts(
                            AudioCandidateVerification(
                                created.recordingState == AudioRecord.RECORDSTATE_RECORDING,
                                requestedSampleRateHz = sampleRateHz,
                                actualSampleRateHz = effectiveSampleRate,
                                requestedChannelCount = channelCount,
                                actualChannelCount = effectiveChannels,
                                requestedDeviceId = deviceId,
                                routedDeviceId = routedDevice?.id,
                            )
                        )
                        // A failed check counts as a route mismatch only when the recorder is
                        // routed elsewhere or has no route; otherwise it is a plain format
                        // rejection.
                        if (!verified) {
                            if (routedDevice == null || routedDevice.id != deviceId) {
                                routeMismatchObserved = true
                            }
                            releaseFailedCandidate(created, noiseSuppressor)
                            record = null
                            continue@sourceLoop
                        }
                        // Samples are 16-bit, so a mono frame is 2 bytes and a stereo frame 4.
                        val bytesPerFrame = effectiveChannels * Short.SIZE_BYTES
                        // rate × channels / 2 bytes is a quarter second of 16-bit audio, e.g.
                        // 48000 Hz mono gives 24000 bytes, and is never smaller than the platform
                        // minimum.
                        val readerBufferBytes = max(
                            minimumBufferSize,
                            effectiveSampleRate * effectiveChannels / 2,
                        )
                        return OpenedAudioInput(
                            record = created,
                            descriptor = descriptor,
                            sampleRateHz = effectiveSampleRate,
                            channelCount = effectiveChannels,
                            bytesPerFrame = bytesPerFrame,
                            readBufferBytes = readerBufferBytes,
                            audioSource = audioSource,
                            noiseSuppressionRequested = noiseSuppressionRequested,
                            noiseSuppressionApplied = noiseSuppressor != null,
                            noiseSuppressionStatus = suppressionStatus,
                            noiseSuppressor = noiseSuppressor,
                        )
                    } catch (error: RuntimeException) {
                        // Any runtime failure releases this candidate, keeps the error as a
                        // possible cause, and lets the loops continue with the next source.
                        record?.let { releaseFailedCandidate(it, noiseSuppressor) }
                        record = null
                        noiseSuppressor = null
                        lastFailure = error
                    }
                }
            }
        }
        // Reasons are ranked: suppression that was tried but never took effect wins, then a route
        // mismatch, then a generic error carrying the last exception.
        if (
            noiseSuppressionRequested &&
            noiseSuppressionAttempted &&
            !noiseSuppressionApplied
        ) {
            throw SafeCaptureException(CaptureFailureReason.NOISE_SUPPRESSION_UNAVAILABLE)
        }
        if (routeMismatchObserved) {
            throw SafeCaptureException(CaptureFailureReason.INPUT_ROUTE_MISMATCH)
        }
        throw IllegalStateException("audio_input_format_not_supported", lastFailure)
    }

    /**
     * Opens the input through the regular open path to check that it reaches the
     * requested format and route, then releases it immediately.
     */
    fun probe(
        deviceId: Int,
        preferences: CapturePreferences,
    ): InputProbeResult {
        // If open throws, nothing was acquired, so the failure propagates without cleanup.
        val opened = open(
            deviceId,
            requestedChannelCount = preferences.channelMode.channelCount,
            noiseSuppressionRequested = preferences.noiseSuppressionRequested,
        )
        return try {
            // Repeats the format and route checks on the opened recorder, so a configuration that
            // changed after open still fails the probe.
            if (
                opened.record.recordingState != AudioRecord.RECORDSTATE_RECORDING ||
                opened.record.sampleRate != opened.sampleRateHz ||
                opened.record.channelCount != opened.channelCount
            ) {
                throw IllegalStateException("audio_input_probe_did_not_reach_requested_format")
            }
            val routedDevice = opened.record.routedDevice
                ?: throw IllegalStateException("selected_audio_route_not_confirmed")
            if (routedDevice.id != deviceId) {
                throw IllegalStateException("selected_audio_route_not_confirmed")
            }
            InputProbeResult(
                descriptor = opened.descriptor,
                sampleRateHz = opened.sampleRateHz,
                channelCount = opened.channelCount,
                audioSource = opened.audioSource,
                noiseSuppressionApplied = opened.noiseSuppressionApplied,
                noiseSuppressionStatus = opened.noiseSuppressionStatus,
            )
        } finally {
            // Stop failures are swallowed so that the release below always runs.
            try {
                opened.record.stop()
            } catch (_: RuntimeException) {
                // A failed start may not have entered the recording state.
            }
            opened.release()
        }
    }

    /**
     * Releases the suppressor before the recorder; the finally ensures the recorder is released
     * even if the suppressor release throws, and stop is only called while recording.
     */
    private fun releaseFailedCandidate(
        record: AudioRecord,
        noiseSuppressor: NoiseSuppressor?,
    ) {
        try {
            noiseSuppressor?.release()
        } finally {
            try {
                if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop()
                }
            } catch (_: RuntimeException) {
                // A failed candidate may not have entered the recording state.
            }
            record.release()
        }
    }

    companion object {
        private const val BLUETOOTH_SCO_SAMPLE_RATE = 8_000
        private const val OPEN_ATTEMPT_BUDGET_MS = 15_000L
        /**
         * Listed from highest rate down, so the search prefers the best quality the device
         * accepts.
         */
        private val SUPPORTED_SAMPLE_RATES = listOf(48_000, 44_100, 32_000, 16_000)
        /**
         * Unprocessed capture is preferred, falling back to more processed sources.
         */
        private val AUDIO_SOURCES = listOf(
            MediaRecorder.AudioSource.UNPROCESSED,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC,
        )
        // Sources tried when noise suppression is requested.
        private val PROCESSED_AUDIO_SOURCES = listOf(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC,
        )

        /**
         * Reads little-endian signed 16-bit samples, interleaved by channel, and returns the left
         * and right peak levels as percentages.
         */
        fun calculateLevels(
            bytes: ByteArray,
            length: Int,
            channelCount: Int,
        ): Pair<Int, Int> {
            // Fewer than two bytes hold no sample, so both levels are zero.
            if (length < Short.SIZE_BYTES) return 0 to 0
            var leftPeak = 0
            var rightPeak = 0
            var sampleIndex = 0
            var byteIndex = 0
            // A trailing odd byte is ignored because a sample needs two bytes.
            while (byteIndex + 1 < length) {
                // The low byte is masked to stay unsigned; toShort keeps only the low 16 bits, so
                // the sign comes from the high byte.
                val rawSample =
                    (bytes[byteIndex].toInt() and 0xff) or (bytes[byteIndex + 1].toInt() shl 8)
                val sample = rawSample.toShort().toInt()
                // Magnitudes range from 0 to 32768.
                val magnitude = if (sample == Short.MIN_VALUE.toInt()) {
                    32_768
                } else {
                    abs(sample)
                }
                // In stereo, even sample indices are left and odd are right; with more than two
                // channels, the samples for channels past the second are skipped.
                if (channelCount == 1 || sampleIndex % channelCount == 0) {
                    leftPeak = max(leftPeak, magnitude)
                } else if (sampleIndex % channelCount == 1) {
                    rightPeak = max(rightPeak, magnitude)
                }
                sampleIndex += 1
                byteIndex += Short.SIZE_BYTES
            }
            // Mono input reports the same level on both sides.
            if (channelCount == 1) rightPeak = leftPeak
            return peakToPercent(leftPeak) to peakToPercent(rightPeak)
        }

        /**
         * Maps a peak onto a decibel scale where -60 dBFS is 0 and full scale is 100. Example: a
         * peak of 3277 is about 0.1 of full scale, -20 dBFS, so (40 / 60) × 100 gives 66. The
         * 0.0001 floor yields -80 dBFS, which clamps to 0.
         */
        private fun peakToPercent(peak: Int): Int {
            if (peak <= 0) return 0
            val normalized = peak / 32_768.0
            val dbfs = 20.0 * log10(normalized.coerceAtLeast(0.0001))
            return (((dbfs + 60.0) / 60.0) * 100.0).toInt().coerceIn(0, 100)
        }
    }
}
