/*
 * Reasons a live session can fail: connectivity, provider, authorization, device resources,
 * backlog, cancellation or unexpected errors.
 */
package ai.ogin.voice.mobilecore

enum class LiveFailureCode {
    NETWORK_UNAVAILABLE,
    PROVIDER_UNAVAILABLE,
    RATE_LIMITED,
    AUTHORIZATION_REQUIRED,
    INVALID_PROVIDER_EVENT,
    LATENCY_LIMIT,
    REAL_TIME_FACTOR_LIMIT,
    THERMAL_LIMIT,
    BATTERY_LIMIT,
    STORAGE_LIMIT,
    BACKLOG_LIMIT,
    CANCELLED,
    UNEXPECTED,
}
