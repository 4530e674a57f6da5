/*
 * Applies digital gain or mute to a PCM16 chunk in two passes. The first pass decodes each sample,
 * tracks the positive and negative peaks, and counts samples the requested gain would clip. The
 * second pass rewrites each sample at a factor capped by those peaks. The result reports the
 * factor actually used and the would-have-clipped count.
 */
package ai.ogin.voice.capture

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong

object Pcm16Processor {

    /**
     * Applies mute and digital gain to little-endian signed-PCM16 bytes in place.
     * A boost is limited so that the chunk's peaks stay within range; samples that
     * would have clipped at the requested gain are counted.
     */
    fun processInPlace(
        bytes: ByteArray,
        length: Int,
        digitalGainDb: Int,
        intentionallyMuted: Boolean,
    ): PcmProcessingResult {
        // The length must be even and within the array, so an odd or negative length throws.
        require(length >= 0 && length <= bytes.size && length % 2 == 0)
        require(digitalGainDb in -12..12)
        if (length == 0) {
            return PcmProcessingResult(
                intentionallyMuted = intentionallyMuted,
                clipGuardEngaged = false,
                preventedClipSampleCount = 0,
                appliedGainFactor = if (intentionallyMuted) 0.0 else gainFactor(digitalGainDb),
            )
        }

        // Example: +6 dB gives 10^(6/20), about 1.995.
        val requestedFactor = gainFactor(digitalGainDb)
        var maxPositive = 0
        var maxNegativeMagnitude = 0
        var clippedSamples = 0
        for (offset in 0 until length step 2) {
            val value = decode(bytes, offset)
            if (value >= 0) {
                maxPositive = maxOf(maxPositive, value)
            } else {
                maxNegativeMagnitude = maxOf(maxNegativeMagnitude, abs(value))
            }
            if (!intentionallyMuted) {
                val candidate = (value * requestedFactor).roundToLong()
                // This count uses the requested factor, not the capped one, so it includes
                // clipping that the cap later avoids.
                if (candidate !in Short.MIN_VALUE.toLong()..Short.MAX_VALUE.toLong()) {
                    clippedSamples += 1
                }
            }
        }

        // Example: a peak of 20000 at +6 dB gives a limit of 32767/20000, about 1.638, which
        // becomes the applied factor. The negative side divides 32768, the magnitude of
        // Short.MIN_VALUE.
        val positiveLimit = if (maxPositive == 0) Double.POSITIVE_INFINITY else Short.MAX_VALUE.toDouble() / maxPositive
        val negativeLimit =
            if (maxNegativeMagnitude == 0) Double.POSITIVE_INFINITY else -Short.MIN_VALUE.toDouble() / maxNegativeMagnitude
        val appliedFactor = when {
            intentionallyMuted -> 0.0
            // A factor of 1 or less cannot push a sample out of range, so no cap is needed.
            requestedFactor <= 1.0 -> requestedFactor
            else -> minOf(requestedFactor, positiveLimit, negativeLimit)
        }
        for (offset in 0 until length step 2) {
            val processed = if (intentionallyMuted) 0 else (
                decode(bytes, offset) * appliedFactor
            ).roundToLong().coerceIn(Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong()).toInt()
            // Writes the low byte and then the high byte, the little-endian order that decode
            // reads.
            bytes[offset] = processed.toByte()
            bytes[offset + 1] = (processed shr 8).toByte()
        }
        return PcmProcessingResult(
            intentionallyMuted = intentionallyMuted,
            clipGuardEngaged = clippedSamples > 0,
            preventedClipSampleCount = clippedSamples,
            appliedGainFactor = appliedFactor,
        )
    }

    private fun gainFactor(digitalGainDb: Int): Double =
        10.0.pow(digitalGainDb / 20.0)

    private fun decode(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) or (bytes[offset + 1].toInt() shl 8)).toShort().toInt()
}
