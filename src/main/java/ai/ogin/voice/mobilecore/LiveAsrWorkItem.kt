/*
 * Wraps a PcmObservation as queue work; its key, byte count and duration are read once, at
 * construction.
 */
package ai.ogin.voice.mobilecore

data class LiveAsrWorkItem(
    val observation: PcmObservation,
) {
    val idempotencyKey: String = observation.idempotencyKey
    val referencedByteCount: Long = observation.referencedByteCount
    val durationUs: Long = observation.durationUs
}
