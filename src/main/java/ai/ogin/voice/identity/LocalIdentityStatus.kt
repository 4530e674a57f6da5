/*
 * Identity states, each paired with the string used for it on the wire.
 */
package ai.ogin.voice.identity

enum class LocalIdentityStatus(
    val wireValue: String,
) {
    LOCAL_ONLY("local_only"),
}
