/*
 * Bundles an opened AudioRecord with its format, buffer sizing and optional noise suppressor, and
 * releases the suppressor and the record together.
 */
package ai.ogin.voice.capture

import android.media.AudioRecord
import android.media.audiofx.NoiseSuppressor

data class OpenedAudioInput(
    val record: AudioRecord,
    val descriptor: AudioInputDescriptor,
    val sampleRateHz: Int,
    val channelCount: Int,
    val bytesPerFrame: Int,
    val readBufferBytes: Int,
    val audioSource: Int,
    val noiseSuppressionRequested: Boolean,
    val noiseSuppressionApplied: Boolean,
    val noiseSuppressionStatus: String,
    private val noiseSuppressor: NoiseSuppressor? = null,
) {
    fun release() {
        // The finally block releases the record even when releasing the suppressor throws.
        try {
            noiseSuppressor?.release()
        } finally {
            record.release()
        }
    }
}
