/*
 * Lists the signals that can be raised for a route's lifecycle.
 */
package ai.ogin.voice.capture

internal enum class RouteLifecycleSignal {
    MATCHED,
    LOST,
    REJECTED,
    TIMEOUT,
    CLOSE,
}
