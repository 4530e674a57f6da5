/*
 * Lists the channel modes a user can pick, each with an optional fixed count and a display label.
 */
package ai.ogin.voice.capture

/**
 * ユーザーが選択する録音チャンネル数のモード。
 */
internal enum class CaptureChannelMode(
    val channelCount: Int?,
    val userLabel: String,
) {
    AUTO(null, "自動（推奨）"),
    MONO(1, "モノラル"),
    STEREO(2, "ステレオ"),
    ;

    companion object {
        /**
         * AUTO's null count is encoded as 0, so fromWire(0) gives AUTO while fromChannelCount(0)
         * gives null.
         */
        fun fromWire(value: Int): CaptureChannelMode? =
            entries.firstOrNull { (it.channelCount ?: 0) == value }

        fun fromChannelCount(value: Int): CaptureChannelMode? =
            entries.firstOrNull { it.channelCount == value }

        fun fromWireName(value: String): CaptureChannelMode? =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
