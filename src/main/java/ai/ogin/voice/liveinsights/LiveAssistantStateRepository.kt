/*
 * Contract for saving a session's assistant snapshot and loading it, where loading may find none.
 */
package ai.ogin.voice.liveinsights

interface LiveAssistantStateRepository {
    fun load(sessionId: String): LiveAssistantSnapshot?

    fun save(snapshot: LiveAssistantSnapshot)
}
