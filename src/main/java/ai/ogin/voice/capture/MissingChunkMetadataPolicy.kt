/*
 * Decides whether a chunk that lacks metadata can be rebuilt exactly from its gain and mute state.
 */
package ai.ogin.voice.capture

object MissingChunkMetadataPolicy {

    fun canRebuildExactly(
        digitalGainDb: Int,
        softwareMuteEnabled: Boolean,
        hasOpenSoftwareMuteInterval: Boolean,
    ): Boolean {
        // Throws for gain outside -12 to 12 dB.
        require(digitalGainDb in -12..12)
        // Positive software gain or any software mute rules out an exact rebuild.
        return digitalGainDb in -12..0 && !softwareMuteEnabled && !hasOpenSoftwareMuteInterval
    }
}
