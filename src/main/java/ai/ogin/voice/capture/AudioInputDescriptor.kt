/*
 * Holds one capture input for display. supportsStereo is fixed when the object is built, while
 * friendlySummary and shortDisplayName are recomputed on every read.
 */
package ai.ogin.voice.capture

data class AudioInputDescriptor(
    val id: Int,
    val stableFingerprint: String,
    val displayName: String,
    val transportLabel: String,
    val isExternal: Boolean,
    val isUsb: Boolean,
    val channelCounts: List<Int>,
    val sampleRates: List<Int>,
    val isBluetooth: Boolean = false,
) {
    /**
     * This is a body property, so data-class equals and toString ignore it.
     */
    val supportsStereo: Boolean = 2 in channelCounts
    val friendlySummary: String
        get() = buildString {
            append(transportLabel)
            append("・")
            append(
                when {
                    supportsStereo -> "ステレオ候補"
                    1 in channelCounts -> "モノラル"
                    else -> "チャンネル数は録音開始時に確認"
                },
            )
        }

    /** 28文字を超える表示名は先頭25文字と省略記号に縮める。 */
    val shortDisplayName: String
        get() = if (displayName.length <= 28) displayName else "${displayName.take(25)}…"
}
