/*
 * Declares storage for recording snapshots: insert, load by session id, and an expected-version
 * write.
 */
package ai.ogin.voice.mobilecore

interface RecordingSessionStore {
    fun insert(snapshot: RecordingSessionSnapshot): Boolean
    fun load(sessionId: String): RecordingSessionSnapshot?
    fun compareAndSet(expectedVersion: Long, snapshot: RecordingSessionSnapshot): Boolean
}
