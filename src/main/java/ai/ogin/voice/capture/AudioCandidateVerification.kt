/*
 * Pairs the requested and actually obtained recording parameters of one audio input candidate.
 */
package ai.ogin.voice.capture

data class AudioCandidateVerification(
    val recording: Boolean,
    val requestedSampleRateHz: Int,
    val actualSampleRateHz: Int,
    val requestedChannelCount: Int,
    val actualChannelCount: Int,
    val requestedDeviceId: Int,
    val routedDeviceId: Int?
)
