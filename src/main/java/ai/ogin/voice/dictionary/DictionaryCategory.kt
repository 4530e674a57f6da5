/*
 * Fixed set of dictionary categories, each pairing the lowercase name stored in JSON with a
 * Japanese label.
 */
package ai.ogin.voice.dictionary

enum class DictionaryCategory(
    val wireName: String,
    val label: String,
) {
    PERSON("person", "人名"),
    COMPANY("company", "会社名"),
    SERVICE("service", "サービス名"),
    TECHNICAL("technical", "専門用語"),
    CUSTOM("custom", "カスタム");

    companion object {
        /**
         * Only an exact, case-sensitive match succeeds; any other string throws.
         */
        fun fromWireName(value: String): DictionaryCategory =
            entries.singleOrNull { it.wireName == value }
                ?: throw IllegalArgumentException("unknown dictionary category")
    }
}
