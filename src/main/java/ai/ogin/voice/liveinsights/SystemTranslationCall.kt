package ai.ogin.voice.liveinsights

/**
 * A handle to a translation call that exposes its completion flag and cancellation.
 */
interface SystemTranslationCall {
    val isDone: Boolean

    fun cancel()
}
