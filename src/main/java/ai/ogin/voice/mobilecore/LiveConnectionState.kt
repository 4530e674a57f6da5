/*
 * Possible states of a live connection, from offline to stopped.
 */
package ai.ogin.voice.mobilecore

enum class LiveConnectionState {
    OFFLINE,
    CONNECTING,
    LIVE,
    RETRYING,
    BACKLOGGED,
    DEGRADED,
    STOPPED,
}
