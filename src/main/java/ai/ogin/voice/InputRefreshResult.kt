/*
 * Bundles audio input descriptors with nullable last-successful and last-user-choice fingerprint
 * strings.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.AudioInputDescriptor

private data class InputRefreshResult(
    val inputs: List<AudioInputDescriptor>,
    val lastSuccessfulFingerprint: String?,
    val lastUserChoiceFingerprint: String?,
)
