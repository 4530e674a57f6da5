/*
 * Adapts a LiveAssistantStateStore built from the given Context to LiveAssistantStateRepository by
 * passing load and save straight through.
 */
package ai.ogin.voice.liveinsights

import android.content.Context

internal class AndroidLiveAssistantStateRepository(context: Context) : LiveAssistantStateRepository {
    private val delegate = LiveAssistantStateStore(context)

    override fun load(sessionId: String): LiveAssistantSnapshot? = delegate.load(sessionId)

    override fun save(snapshot: LiveAssistantSnapshot) {
        delegate.save(snapshot)
    }
}
