/*
 * Result of one session read: nothing stored, protection unavailable, a loaded record, or an
 * invalid record with a reason.
 */
package ai.ogin.voice.account

internal sealed class AccountSessionRead {
    object Missing : AccountSessionRead()
    object ProtectionUnavailable : AccountSessionRead()
    class Loaded(val record: AccountSessionRecord) : AccountSessionRead()
    class Invalid(val reason: String) : AccountSessionRead()
}
