/*
 * Accepts a candidate only if it is recording and its rate, channels and routed device all equal
 * the request.
 */
package ai.ogin.voice.capture

object AudioCandidateVerifier {
    /**
     * A null routed device never equals the requested id, so the candidate is rejected.
     */
    fun accepts(candidate: AudioCandidateVerification): Boolean =
        candidate.recording &&
            candidate.actualSampleRateHz == candidate.requestedSampleRateHz &&
            candidate.actualChannelCount == candidate.requestedChannelCount &&
            candidate.routedDeviceId == candidate.requestedDeviceId
}
