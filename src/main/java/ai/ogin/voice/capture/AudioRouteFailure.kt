/*
 * Enumerates the reasons carried by AudioRouteException, from controller state and timeout checks
 * to Bluetooth route outcomes.
 */
package ai.ogin.voice.capture

internal enum class AudioRouteFailure {
    CONTROLLER_CLOSED,
    ROUTE_ALREADY_ACQUIRED,
    INVALID_TIMEOUT,
    AUDIO_SERVICE_UNAVAILABLE,
    BLUETOOTH_ROUTE_UNSUPPORTED,
    BLUETOOTH_DEVICE_UNAVAILABLE,
    BLUETOOTH_DEVICE_AMBIGUOUS,
    BLUETOOTH_ROUTE_REJECTED,
    BLUETOOTH_ROUTE_TIMEOUT,
    BLUETOOTH_ROUTE_INTERRUPTED,
}
