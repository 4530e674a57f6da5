/*
 * Decides whether a stored audio source and noise-processing setup equals the one just opened,
 * comparing field by field.
 */
package ai.ogin.voice.capture

internal object ResumeProcessingPolicy {
    fun matches(
        storedAudioSource: Int?,
        openedAudioSource: Int,
        storedNoiseRequested: Boolean,
        openedNoiseRequested: Boolean,
        storedNoiseApplied: Boolean,
        openedNoiseApplied: Boolean,
        storedNoiseStatus: String,
        openedNoiseStatus: String,
    ): Boolean {
        // A null stored source matches any opened source (null against 6 passes), but all three
        // noise fields must be equal.
        return (storedAudioSource == null || storedAudioSource == openedAudioSource) &&
            storedNoiseRequested == openedNoiseRequested &&
            storedNoiseApplied == openedNoiseApplied &&
            storedNoiseStatus == openedNoiseStatus
    }
}
