/*
 * The one failure the channel check reports, carrying the message shown to the user.
 */
package ai.ogin.voice.capture

/** Short, user-facing capture-readiness outcomes. */
enum class ChannelCheckFailure(val userMessage: String) {
    INPUT_UNAVAILABLE("入力を確認できませんでした。接続とマイク権限を確認してください。"),
}
