/*
 * Wraps a meeting id string so it cannot be mixed with other strings.
 */
package ai.ogin.voice

@JvmInline
value class MeetingId(val value: String)
