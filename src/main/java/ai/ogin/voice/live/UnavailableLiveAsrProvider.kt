/*
 * Provider reporting itself unconfigured; open always throws IllegalStateException.
 */
package ai.ogin.voice.live

object UnavailableLiveAsrProvider : LiveAsrProvider {
    override val configured = false
    override fun open(sessionId: String, connectionAttemptId: String): LiveAsrStream {
        error("provider unavailable")
    }
}
