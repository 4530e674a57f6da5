/*
 * Runs an eight-second channel check on a single background thread: it opens the chosen input,
 * does blocking reads, and posts live levels and a prompt to the main thread. Channel peaks read
 * between 500 and 3500 ms and between 4500 and 7500 ms become the tx1 and tx2 samples given to
 * TwoTxChannelAnalyzer, but a mono input is classified directly. Once cancelled, the check posts
 * neither completion nor failure.
 */
package ai.ogin.voice.capture

import android.content.Context
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A short, cancellable capture-readiness check.
 *
 * Peaks from two timed phases are handed to [TwoTxChannelAnalyzer].
 */
internal class ChannelCheckRunner(
    private val context: Context,
    private val listener: Listener,
) {
    internal interface Listener {
        fun onPrompt(message: String, leftLevel: Int, rightLevel: Int)

        fun onComplete(
            classification: ChannelCheckClassification,
            channelCount: Int,
        )

        fun onFailure(failure: ChannelCheckFailure)
    }

    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var cancelled = AtomicBoolean(false)
    /**
     * Volatile so that cancel, called on another thread, sees the record the worker opened and can
     * stop it.
     */
    @Volatile
    private var activeRecord: AudioRecord? = null

    fun start(deviceId: Int) {
        val runCancelled = AtomicBoolean(false)
        cancelled = runCancelled
        executor.execute {
            var opened: OpenedAudioInput? = null
            try {
                val input = AudioCaptureEngine(context).open(deviceId)
                opened = input
                activeRecord = input.record
                // A record routed to a device other than the one requested ends, through the catch
                // below, in INPUT_UNAVAILABLE.
                if (input.record.routedDevice?.id != deviceId) {
                    throw IllegalArgumentException("選択した入力へ接続できませんでした")
                }
                val tx1 = ArrayList<ChannelCheckSample>()
                val tx2 = ArrayList<ChannelCheckSample>()
                val buffer = ByteArray(input.readBufferBytes)
                val startedAt = SystemClock.elapsedRealtime()
                while (!runCancelled.get() &&
                    SystemClock.elapsedRealtime() - startedAt < TOTAL_MS
                ) {
                    val read = input.record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                    // A negative read code aborts the check through the catch, while zero just
                    // reads again.
                    check(read >= 0) { "入力レベルを読み取れませんでした ($read)" }
                    if (read == 0) continue
                    val peaks = rawPeaks(buffer, read, input.channelCount)
                    val elapsed = SystemClock.elapsedRealtime() - startedAt
                    // Both ranges are inclusive, and buffers arriving before 500 ms, between 3500
                    // and 4500 ms, or after 7500 ms are not sampled.
                    when (elapsed) {
                        in WARMUP_MS..PHASE_ONE_END_MS ->
                            tx1 += ChannelCheckSample(peaks.first, peaks.second)
                        in SECOND_WARMUP_MS..PHASE_TWO_END_MS ->
                            tx2 += ChannelCheckSample(peaks.first, peaks.second)
                    }
                    val levels = AudioCaptureEngine.calculateLevels(
                        buffer,
                        read,
                        input.channelCount,
                    )
                    // The prompt switches at 4000 ms, midway through the gap between the two
                    // sampling windows.
                    val label = if (elapsed < PROMPT_SWITCH_MS) {
                        "TX1だけに話してください（前半）"
                    } else {
                        "TX2だけに話してください（後半）"
                    }
                    main.post { listener.onPrompt(label, levels.first, levels.second) }
                }
                if (!runCancelled.get()) {
                    val classification = if (input.channelCount == 1) {
                        ChannelCheckClassification.MONO_OR_MIRRORED
                    } else {
                        TwoTxChannelAnalyzer.classify(tx1, tx2, false)
                    }
                    main.post { listener.onComplete(classification, input.channelCount) }
                }
            } catch (e: Exception) {
                // Every exception, including a route mismatch or a read failure, becomes the same
                // user-facing failure unless the check was cancelled.
                if (!runCancelled.get()) {
                    main.post { listener.onFailure(ChannelCheckFailure.INPUT_UNAVAILABLE) }
                }
            } finally {
                // stop can throw IllegalStateException; ignoring it lets release and the
                // activeRecord reset still run.
                try {
                    opened?.record?.stop()
                } catch (ignored: RuntimeException) {
                }
                opened?.release()
                activeRecord = null
            }
        }
    }

    fun cancel() {
        cancelled.set(true)
        try {
            activeRecord?.stop()
        } catch (ignored: RuntimeException) {
        }
    }

    fun close() {
        cancel()
        executor.shutdownNow()
    }

    /**
     * Reads little-endian 16-bit samples, and the sample index modulo channels picks channel 0 or
     * 1; e.g. stereo bytes 00 80 10 00 give (32768, 16), while mono reports the same peak for both
     * sides.
     */
    private fun rawPeaks(bytes: ByteArray, count: Int, channels: Int): Pair<Int, Int> {
        var left = 0
        var right = 0
        var frame = 0
        var byteIndex = 0
        // A trailing odd byte is skipped, since it cannot form a whole sample.
        while (byteIndex + 1 < count) {
            val signed = ((bytes[byteIndex + 1].toInt() shl 8) or
                (bytes[byteIndex].toInt() and 0xff)).toShort().toInt()
            val magnitude = if (signed == Short.MIN_VALUE.toInt()) Short.MAX_VALUE + 1 else kotlin.math.abs(signed)
            if (channels == 1 || frame % channels == 0) left = maxOf(left, magnitude)
            if (channels > 1 && frame % channels == 1) right = maxOf(right, magnitude)
            frame++
            byteIndex += 2
        }
        return left to if (channels == 1) left else right
    }

    /**
     * Offsets in milliseconds from the start of the read loop, and reading stops at TOTAL_MS.
     */
    private companion object {
        const val WARMUP_MS = 500L
        const val PHASE_ONE_END_MS = 3_500L
        const val PROMPT_SWITCH_MS = 4_000L
        const val SECOND_WARMUP_MS = 4_500L
        const val PHASE_TWO_END_MS = 7_500L
        const val TOTAL_MS = 8_000L
    }
}
