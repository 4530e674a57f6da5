/*
 * Lists the statuses a live UI snapshot can carry, stored lowercase in JSON.
 */
package ai.ogin.voice.live

enum class LiveUiStatus {
    NOT_CONFIGURED,
    CONNECTING,
    LIVE,
    RETRYING,
    DEGRADED,
    STOPPED
}
