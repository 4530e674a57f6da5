/*
 * Bundles audio input descriptors with nullable last-successful and last-user-choice fingerprint
 * strings.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.AudioInputDescriptor

/**
 * Carries the three background reads together to the UI thread as one immutable value.
 */
internal data class InputRefreshResult(
    val inputs: List<AudioInputDescriptor>,
    val lastSuccessfulFingerprint: String?,
    val lastUserChoiceFingerprint: String?,
)
