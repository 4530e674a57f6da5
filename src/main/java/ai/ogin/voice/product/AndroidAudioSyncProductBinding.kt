/*
 * Decides whether an audio sync request may be queued. Format checks run first, then the explicit
 * opt-in and the policy-to-direction match, then the optional queue port. Every rejection and
 * every exception from the port becomes a Failed result, so enqueue never throws.
 */
package ai.ogin.voice.product

import kotlin.text.Regex

class AndroidAudioSyncProductBinding(
    private val queue: AndroidAudioSyncQueuePort? = null,
) {
    /**
     * True only when a port was supplied; without one, a valid opted-in request fails with
     * PROVIDER_UNAVAILABLE.
     */
    val providerConfigured: Boolean
        get() = queue != null

    fun enqueue(request: AndroidAudioSyncQueueRequest): AndroidAudioSyncQueueResult {
        val binding = request.takeIf(::validAudioBinding)
            ?: return AndroidAudioSyncQueueResult.Failed(
                AndroidAudioSyncQueueFailure.INVALID_BINDING,
            )
        // Uploads need AUDIO_EXPLICIT_OPT_IN and downloads need AUDIO_LAZY_ON_DEMAND, so
        // TEXT_HISTORY_ONLY never passes.
        val policyAllowsDirection = when (binding.direction) {
            AndroidAudioSyncDirection.UPLOAD ->
                binding.policy == AndroidAudioSyncPolicy.AUDIO_EXPLICIT_OPT_IN
            AndroidAudioSyncDirection.DOWNLOAD ->
                binding.policy == AndroidAudioSyncPolicy.AUDIO_LAZY_ON_DEMAND
        }
        if (!binding.explicitOptIn || !policyAllowsDirection) {
            return AndroidAudioSyncQueueResult.Failed(
                AndroidAudioSyncQueueFailure.EXPLICIT_OPT_IN_REQUIRED,
            )
        }
        val target = queue ?: return AndroidAudioSyncQueueResult.Failed(
            AndroidAudioSyncQueueFailure.PROVIDER_UNAVAILABLE,
        )
        return try {
            val queueId = target.enqueue(binding)
            // A blank id or one longer than 128 characters counts as a failed enqueue, even though
            // the port returned normally.
            if (queueId.isBlank() || queueId.length > 128) {
                AndroidAudioSyncQueueResult.Failed(AndroidAudioSyncQueueFailure.QUEUE_FAILED)
            } else {
                AndroidAudioSyncQueueResult.Queued(queueId = queueId)
            }
        } catch (e: Exception) {
            AndroidAudioSyncQueueResult.Failed(AndroidAudioSyncQueueFailure.QUEUE_FAILED)
        }
    }

    /**
     * Regex.matches must cover the whole string, so uppercase hex fails; a size of zero passes.
     */
    private fun validAudioBinding(request: AndroidAudioSyncQueueRequest): Boolean =
        UUID7.matches(request.workspaceId) &&
            UUID7.matches(request.meetingId) &&
            UUID7.matches(request.audioArtifactId) &&
            SHA256.matches(request.expectedSha256) &&
            request.expectedSizeBytes >= 0

    private companion object {
        val UUID7 = Regex(
            "[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}",
        )
        val SHA256 = Regex("[0-9a-f]{64}")
    }
}
