/*
 * Says whether live recognition is usable and opens one stream per connection attempt.
 */
package ai.ogin.voice.live

interface LiveAsrProvider {
    val configured: Boolean
    fun open(sessionId: String, connectionAttemptId: String): LiveAsrStream
}
