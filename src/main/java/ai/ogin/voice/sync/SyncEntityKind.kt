/*
 * Fixes the set of syncable entity kinds and the exact, case-sensitive string that each one maps
 * to on the wire.
 */
package ai.ogin.voice.sync

/** 変更種別と wire 表現を端末内で一対一に保つ。 */
enum class SyncEntityKind(val wireValue: String) {
    /**
     * fromWireValue matches entries by exact string equality on this value.
     */
    MEETING_METADATA("meeting_metadata"),
    TRANSCRIPT_REVISION("transcript_revision"),
    MEETING_RESULT_REVISION("meeting_result_revision"),
    FINAL_REVIEW_RECEIPT("final_review_receipt"),
    MEETING_TOMBSTONE("meeting_tombstone"),
    ;

    companion object {
        /** 未知または重複する kind は例外で拒否する。 */
        fun fromWireValue(value: String): SyncEntityKind =
            entries.singleOrNull { it.wireValue == value }
                ?: throw IllegalArgumentException("unsupported sync entity kind")
    }
}
