/*
 * Rebuilds capture preferences from a snapshot and yields null when the stored channel mode name
 * is unknown or the gain is out of range.
 */
package ai.ogin.voice.capture

internal fun CaptureSnapshot.capturePreferences(): CapturePreferences? = runCatching {
    CapturePreferences(
        channelMode = requireNotNull(CaptureChannelMode.fromWireName(requestedChannelMode)) {
            "unknown requested channel mode"
        },
        digitalGainDb = digitalGainDb,
        noiseSuppressionRequested = noiseSuppressionRequested,
    )
}.getOrNull()
