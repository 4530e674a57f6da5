/*
 * The user's voice interpretation settings: on or off, paused, an optional voice (null means
 * automatic), speech rate and volume in percent, and whether playback may use the speaker.
 */
package ai.ogin.voice.interpretation

import ai.ogin.voice.liveinsights.requireSafeText as requireSafePreferenceText

data class VoiceInterpretationPreferences(
    val enabled: Boolean = false,
    val paused: Boolean = false,
    val selectedVoiceName: String? = null,
    val speechRatePercent: Int = 100,
    val volumePercent: Int = 100,
    val speakerPlaybackAllowed: Boolean = false,
) {
    init {
        selectedVoiceName?.let {
            requireSafePreferenceText("selected voice", it, TextToSpeechVoiceOption.MAX_VOICE_NAME_CHARS)
        }
        require(speechRatePercent in 50..200) { "speech rate must be 50 to 200 percent" }
        require(volumePercent in 0..100) { "volume must be 0 to 100 percent" }
    }
}
