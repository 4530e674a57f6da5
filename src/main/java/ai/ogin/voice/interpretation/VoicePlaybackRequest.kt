/*
 * Bundles an utterance with its playback settings and checks them at construction: the language
 * tag, and an optional voice name of at most 160 characters.
 */
package ai.ogin.voice.interpretation

import ai.ogin.voice.liveinsights.requireLanguageTag
import ai.ogin.voice.liveinsights.requireSafeText as requireSafePreferenceText

data class VoicePlaybackRequest(
    val utterance: VoiceInterpretationUtterance,
    val targetLanguageTag: String,
    val selectedVoiceName: String?,
    val speechRatePercent: Int,
    val volumePercent: Int
) {
    init {
        requireLanguageTag(targetLanguageTag)
        selectedVoiceName?.let {
            requireSafePreferenceText(
                "selected voice",
                it,
                160
            )
        }
        // The until ranges exclude their upper bound, so the rate may be 50 to 200 and the volume
        // 0 to 100 inclusive.
        require(speechRatePercent in 50 until 201)
        require(volumePercent in 0 until 101)
    }
}
