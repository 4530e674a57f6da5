/*
 * Holds capture settings and checks on construction that gain stays within ±12 dB; fromWire builds
 * them from raw stored values and returns null instead of throwing.
 */
package ai.ogin.voice.capture

internal data class CapturePreferences(
    val channelMode: CaptureChannelMode = CaptureChannelMode.AUTO,
    val digitalGainDb: Int = 0,
    val noiseSuppressionRequested: Boolean = false,
) {
    init {
        require(digitalGainDb in MIN_DIGITAL_GAIN_DB..MAX_DIGITAL_GAIN_DB)
    }

    companion object {
        const val MIN_DIGITAL_GAIN_DB = -12
        const val MAX_DIGITAL_GAIN_DB = 12

        fun fromWire(
            channelCount: Int,
            digitalGainDb: Int,
            noiseSuppressionRequested: Boolean,
        ): CapturePreferences? = runCatching {
            // An unknown channel count fails requireNotNull and a gain out of range fails init,
            // both inside runCatching, so either one yields null.
            CapturePreferences(
                channelMode = requireNotNull(CaptureChannelMode.fromWire(channelCount)),
                digitalGainDb = digitalGainDb,
                noiseSuppressionRequested = noiseSuppressionRequested,
            )
        }.getOrNull()
    }
}
