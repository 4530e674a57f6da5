/*
 * Orders the channel counts to try when opening audio input. A requested count is used alone;
 * otherwise stereo comes before mono.
 */
package ai.ogin.voice.capture

object AudioCandidatePlanner {
    fun channelCounts(
        requestedChannelCount: Int?,
        descriptorSupportsStereo: Boolean,
        descriptorChannelCountsEmpty: Boolean
    ): List<Int> {
        // A requested count outside 1..2 throws IllegalArgumentException.
        return requestedChannelCount?.also { require(it in 1..2) }?.let(::listOf)
            ?: buildList {
                if (descriptorSupportsStereo || descriptorChannelCountsEmpty) add(2)
                add(1)
            }.distinct()
    }
}
