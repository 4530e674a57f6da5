/*
 * Strictly parses the source, then rebuilds the object root as canonical text through
 * appendCanonical.
 */
package ai.ogin.voice.sync

/**
 * Canonical JSON for sync payloads. The root must be an object, and both the
 * source and the canonical form are limited in size.
 */
object CanonicalSyncJson {
    fun canonicalizeObject(source: String): String {
        // Limits count UTF-8 bytes, not characters, and this check runs before any parsing work.
        require(source.toByteArray(Charsets.UTF_8).size <= 393216) {
            "sync payload source is oversized"
        }
        val root = StrictJsonParser(source).parse()
        require(root is JsonValue.ObjectValue) { "sync payload root must be an object" }
        val output = StringBuilder()
        root.appendCanonical(output)
        val canonical = output.toString()
        // Canonical text is checked on its own because its length can differ from the source's.
        require(
            canonical.toByteArray(Charsets.UTF_8).size <= 65536
        ) { "canonical sync payload is oversized" }
        return canonical
    }
}
