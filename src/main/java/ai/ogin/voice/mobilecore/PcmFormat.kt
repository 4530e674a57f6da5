/*
 * Holds the sample rate, bit depth and channel count, and rejects any combination outside the
 * supported ranges.
 */
package ai.ogin.voice.mobilecore

data class PcmFormat(
    val sampleRateHz: Int,
    val bitDepth: Int,
    val channelCount: Int,
) {
    init {
        require(sampleRateHz in 8_000..384_000) { "sample rate is outside the supported contract" }
        // Every allowed depth is a whole number of bytes, so bitDepth / 8 is exact wherever it is
        // used.
        require(bitDepth in setOf(16, 24, 32)) { "bit depth must be 16, 24, or 32" }
        require(channelCount in 1..2) {
            "Android baseline is mono/stereo; multichannel requires a separately proven capability"
        }
    }
}
