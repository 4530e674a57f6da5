/*
 * A mute span in microseconds that stays open while its end is null and must otherwise end after
 * its start.
 */
package ai.ogin.voice.capture

data class SoftwareMuteInterval(
    val startOffsetUs: Long,
    val endOffsetUs: Long? = null,
) {
    init {
        require(startOffsetUs >= 0L)
        endOffsetUs?.let { end -> require(end > startOffsetUs) }
    }

    /**
     * The empty companion lets fromJson be declared as an extension on SoftwareMuteInterval.
     */
    companion object
}
