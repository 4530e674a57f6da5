/*
 * Lists the states that a route's lifecycle can be in.
 */
package ai.ogin.voice.capture

internal enum class RouteLifecycleState {
    WAITING,
    ACTIVE,
    LOST,
    REJECTED,
    TIMED_OUT,
    CLOSED,
}
