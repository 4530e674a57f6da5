/*
 * Keeps an ordered, non-overlapping list of mute spans, and returns a new list instead of changing
 * the one passed in. Begin opens a span, end closes the open span, and validate checks a list that
 * was built elsewhere. Only the last span may be open.
 */
package ai.ogin.voice.capture

internal object SoftwareMuteTimeline {
    const val MAX_INTERVALS = 512

    fun begin(intervals: List<SoftwareMuteInterval>, startOffsetUs: Long): List<SoftwareMuteInterval> {
        require(startOffsetUs >= 0L)

        // A mute that resumes exactly where the previous one ended reopens that interval.
        intervals.lastOrNull()
            ?.takeIf { previous -> previous.endOffsetUs == startOffsetUs }
            ?.let { previous ->
                return intervals.dropLast(1) + previous.copy(endOffsetUs = null)
            }

        // The cap of 512 does not apply to the reopen path above, because that path adds no span.
        require(intervals.size < MAX_INTERVALS) { "software mute interval limit reached" }
        // A new span can open only after the last one has closed.
        require(intervals.lastOrNull()?.endOffsetUs != null || intervals.isEmpty()) {
            "software mute interval is already open"
        }
        // If the last span ended at 500, a start of 400 is rejected here, and a start of 500 has
        // already been handled as a reopen.
        require(intervals.lastOrNull()?.endOffsetUs?.let { it <= startOffsetUs } ?: true) {
            "software mute intervals overlap"
        }
        return intervals + SoftwareMuteInterval(startOffsetUs = startOffsetUs)
    }

    fun end(intervals: List<SoftwareMuteInterval>, endOffsetUs: Long): List<SoftwareMuteInterval> {
        require(endOffsetUs >= 0L)
        // With no open span, ending does nothing and the list comes back unchanged.
        val open = intervals.lastOrNull()?.takeIf { it.endOffsetUs == null } ?: return intervals
        // An end at or before the start would break the span's invariant, so the open span is
        // dropped instead of being closed.
        if (endOffsetUs <= open.startOffsetUs) return intervals.dropLast(1)
        return intervals.dropLast(1) + open.copy(endOffsetUs = endOffsetUs)
    }

    /**
     * Throws IllegalArgumentException if any span other than the last is open or if a span starts
     * before the previous one ends.
     */
    fun validate(intervals: List<SoftwareMuteInterval>) {
        require(intervals.size <= MAX_INTERVALS)
        intervals.forEachIndexed { index, interval ->
            require(index == intervals.lastIndex || interval.endOffsetUs != null)
            if (index > 0) {
                val previousEnd = requireNotNull(intervals[index - 1].endOffsetUs)
                require(previousEnd <= interval.startOffsetUs)
            }
        }
    }
}
