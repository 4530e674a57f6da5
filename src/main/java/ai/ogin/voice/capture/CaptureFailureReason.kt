/*
 * Pairs each capture failure with a stable wire code and a Japanese message shown to the user.
 * Wire codes are written out per entry rather than derived from the constant names.
 */
package ai.ogin.voice.capture

/** 録音の失敗理由と、その wire コード・ユーザー向け文言。 */
internal enum class CaptureFailureReason(
    val wireCode: String,
    val userMessage: String,
) {
    INPUT_NOT_FOUND(
        "input_not_found",
        "選択したマイクが見つかりません。接続を確認してください。",
    ),
    INPUT_OPEN_FAILED(
        "input_open_failed",
        "選択したマイクを開けませんでした。権限と接続を確認してください。",
    ),
    INPUT_ROUTE_MISMATCH(
        "input_route_mismatch",
        "選択したマイクへの接続を確認できませんでした。",
    ),
    INPUT_CHANGED(
        "input_changed",
        "前回と同じマイク・音声形式を確認できませんでした。",
    ),
    /**
     * The wire code is capture_settings_invalid, not the lowercased constant name.
     */
    SETTINGS_INVALID(
        "capture_settings_invalid",
        "録音設定を確認できませんでした。設定を選び直してください。",
    ),
    NOISE_SUPPRESSION_UNAVAILABLE(
        "noise_suppression_unavailable",
        "この入力では端末側ノイズ低減を有効にできません。オフにして再試行してください。",
    ),
    NO_AUDIO_DATA(
        "no_audio_data",
        "マイクから音声データを受け取れませんでした。接続を確認してください。",
    ),
    /**
     * From here on, the messages tell the user that already saved data is kept, unlike the
     * input-side failures above.
     */
    CAPTURE_READ_FAILED(
        "capture_read_failed",
        "マイク入力の読み取りに失敗しました。保存済みデータは保持しています。",
    ),
    DEVICE_DISCONNECTED(
        "audio_device_disconnected",
        "マイクが外れました。保存済みデータから復旧できます。",
    ),
    FINALIZE_FAILED(
        "finalize_failed",
        "保存の確定に失敗しました。原音チャンクは削除していません。",
    ),
    /**
     * The wire code recovery_verification_failed differs from the constant name, and the message
     * says no data was deleted.
     */
    RECOVERY_FAILED(
        "recovery_verification_failed",
        "保存済みデータを自動検証できませんでした。データは削除していません。",
    ),
}
