/*
 * Unchecked exception that carries only a capture failure reason, with no message.
 */
package ai.ogin.voice.capture

internal class SafeCaptureException(val reason: CaptureFailureReason) : RuntimeException()
