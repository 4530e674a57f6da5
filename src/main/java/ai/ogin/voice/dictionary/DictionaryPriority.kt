/*
 * Two dictionary priorities, each pairing a JSON wire name with a short Japanese label;
 * fromWireName throws on any unknown name.
 */
package ai.ogin.voice.dictionary

enum class DictionaryPriority(
    val wireName: String,
    val label: String,
) {
    HIGH("high", "高"),
    NORMAL("normal", "標準");

    companion object {
        fun fromWireName(value: String): DictionaryPriority =
            entries.singleOrNull { it.wireName == value }
                ?: throw IllegalArgumentException("unknown dictionary priority")
    }
}
