/*
 * Turns a parsed JSON object into a revision hash plus canonical content text. Because the
 * constructor is private, decode is the only way to build one, so every instance has passed these
 * checks.
 */
package ai.ogin.voice.sync

class SyncRevisionContent private constructor(
    val revisionSha256: String,
    val contentCanonicalJson: String,
) {
    /**
     * The content is hidden so that logging an instance shows only the hash.
     */
    override fun toString(): String =
        "SyncRevisionContent(revisionSha256=$revisionSha256, content=<redacted>)"

    companion object {
        internal fun decode(value: JsonValue): SyncRevisionContent {
            require(value is JsonValue.ObjectValue) { "sync revision must be an object" }
            // Set equality rejects an object with a missing field as well as one with an extra
            // field.
            require(value.members.keys == revisionFields) { "sync revision fields are not strict" }
            val revisionSha256 = value.feedString("revision_sha256")
            require(feedSha256Pattern.matches(revisionSha256)) {
                "sync revision hash must be lowercase SHA-256"
            }
            val contentCanonicalJson = value.feedString("content_json")
            // The content must come back unchanged from canonicalization, so any other key order
            // or spacing fails.
            require(CanonicalSyncJson.canonicalizeObject(contentCanonicalJson) == contentCanonicalJson) {
                "sync revision content must be canonical JSON"
            }
            return SyncRevisionContent(revisionSha256, contentCanonicalJson)
        }
    }
}
