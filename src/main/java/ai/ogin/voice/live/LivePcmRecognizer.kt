/*
 * Turns one PCM batch into a recognition result; closing does nothing by default.
 */
package ai.ogin.voice.live

/** Recognizes speech in a PCM batch. */
interface LivePcmRecognizer : AutoCloseable {
    fun recognize(batch: LivePcmBatch): LivePcmRecognitionResult

    override fun close() {}
}
