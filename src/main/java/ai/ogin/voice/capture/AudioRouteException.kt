/*
 * Wraps an AudioRouteFailure in an unchecked exception so callers can branch on its reason.
 */
package ai.ogin.voice.capture

internal class AudioRouteException(
    val reason: AudioRouteFailure,
) : RuntimeException()
