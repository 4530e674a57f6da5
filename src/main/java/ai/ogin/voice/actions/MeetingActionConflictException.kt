/*
 * A subtype of IllegalStateException, so handlers that catch IllegalStateException also catch it.
 */
package ai.ogin.voice.actions

class MeetingActionConflictException(message: String) : IllegalStateException(message)
