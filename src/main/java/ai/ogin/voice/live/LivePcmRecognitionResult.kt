/*
 * The three outcomes of a recognition: no speech, recognized text, or a failure carrying its code.
 */
package ai.ogin.voice.live

import ai.ogin.voice.mobilecore.LiveFailureCode

/**
 * Result of one PCM recognition operation.
 */
sealed interface LivePcmRecognitionResult {
    data object NoSpeech : LivePcmRecognitionResult

    data class Speech(
        val text: String,
    ) : LivePcmRecognitionResult

    data class Failed(
        val code: LiveFailureCode,
    ) : LivePcmRecognitionResult
}
