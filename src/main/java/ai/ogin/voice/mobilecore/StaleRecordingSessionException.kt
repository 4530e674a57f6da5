/*
 * Defines an IllegalStateException whose message names the affected session id.
 */
package ai.ogin.voice.mobilecore

class StaleRecordingSessionException(sessionId: String) :
    IllegalStateException("recording session changed concurrently: $sessionId")
