/*
 * Maps a requested audio sync choice and two availability flags into a presentation, keeping no
 * state between calls.
 */
package ai.ogin.voice.product

object AndroidMeetingAudioSyncPresenter {
    fun describe(
        selected: AndroidMeetingAudioSyncChoice,
        immutableOriginalAvailable: Boolean,
        providerConfigured: Boolean = false,
    ): AndroidMeetingAudioSyncPresentation {
        // Without a verified stored original, only text history can be synced.
        val effective = if (immutableOriginalAvailable) selected else AndroidMeetingAudioSyncChoice.TEXT_HISTORY_ONLY
        // Enqueueing needs all three conditions, so an explicit opt-in with no provider configured
        // still yields false.
        val canEnqueue = immutableOriginalAvailable &&
            providerConfigured &&
            effective == AndroidMeetingAudioSyncChoice.AUDIO_EXPLICIT_OPT_IN
        // Branches are checked in order, so a missing original overrides both the chosen option
        // and the provider check.
        val status = when {
            !immutableOriginalAvailable -> "確認済みの保存原音がないため、文字履歴だけを同期します。"
            effective == AndroidMeetingAudioSyncChoice.TEXT_HISTORY_ONLY -> "既定は文字履歴のみです。原音はこの端末に保持し、自動では同期しません。"
            !providerConfigured -> "この会議だけ必要時に同期する方針です。接続先未設定のため、原音は送信せず端末内に保持しています。"
            else -> "内容hashとサイズを確認する再開可能な送信待ちへ、この会議だけ明示追加できます。"
        }
        return AndroidMeetingAudioSyncPresentation(
            selected = effective,
            canSelectOnDemand = immutableOriginalAvailable,
            canEnqueue = canEnqueue,
            actionLabel = if (providerConfigured) "この会議の原音を送信待ちへ追加" else "接続先未設定（送信しません）",
            status = status,
        )
    }
}
