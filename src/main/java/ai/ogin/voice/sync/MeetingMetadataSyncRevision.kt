/*
 * Builds and checks one immutable revision of a meeting's shared metadata, identified by a SHA-256
 * over a fixed JSON text. create encodes the fields and hashes them. restore parses stored text
 * back into fields and passes the stored digest through unchanged. Both paths end in init, which
 * re-derives the JSON and the digest from the fields and rejects any mismatch. Revisions form a
 * chain: version zero has no parent, and every later version names its parent's digest.
 */
package ai.ogin.voice.sync

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

data class MeetingMetadataSyncRevision private constructor(
    val workspaceId: String,
    val meetingId: String,
    val metadataVersion: Long,
    val baseRevisionSha256: String?,
    val title: String,
    val archived: Boolean,
    val canonicalJson: String,
    val revisionSha256: String,
) {
    /**
     * This runs on every construction, so no revision can exist whose JSON or digest disagrees
     * with its fields; restore relies on this to reject a wrong digest or altered field.
     */
    init {
        require(workspaceId.matches(canonicalUuid7Pattern))
        require(meetingId.matches(canonicalUuid7Pattern))
        require(metadataVersion >= 0)
        baseRevisionSha256?.let { require(it.matches(canonicalSha256Pattern)) }
        // Version 0 must have a null base and any higher version must have one, so version 3 with
        // a null base fails, and so does version 0 with a digest.
        require((metadataVersion == 0L) == (baseRevisionSha256 == null)) {
            "only metadata version zero may be parentless"
        }
        requireValidSharedTitle(title)
        // Re-encoding from the fields catches stored text that parses to the same values but
        // differs from what create would write.
        require(canonicalJson == encodeCanonicalJson(
            workspaceId,
            meetingId,
            metadataVersion,
            baseRevisionSha256,
            title,
            archived,
        ))
        // The supplied digest must equal the recomputed one by exact string equality, so restore
        // rejects any revisionSha256 that does not match the text.
        require(revisionSha256 == digest(canonicalJson))
    }

    companion object {
        /**
         * encodeCanonicalJson validates before the constructor runs, so bad input fails there;
         * init then repeats the checks against the derived values.
         */
        fun create(
            workspaceId: String,
            meetingId: String,
            metadataVersion: Long,
            baseRevisionSha256: String?,
            title: String,
            archived: Boolean,
        ): MeetingMetadataSyncRevision {
            val canonicalJson = encodeCanonicalJson(
                workspaceId,
                meetingId,
                metadataVersion,
                baseRevisionSha256,
                title,
                archived,
            )
            return MeetingMetadataSyncRevision(
                workspaceId = workspaceId,
                meetingId = meetingId,
                metadataVersion = metadataVersion,
                baseRevisionSha256 = baseRevisionSha256,
                title = title,
                archived = archived,
                canonicalJson = canonicalJson,
                revisionSha256 = digest(canonicalJson),
            )
        }

        /**
         * Only text already in canonical form is accepted. After that, the parse must yield an
         * object with exactly the expected keys, schema_version 1 and the expected kind before the
         * remaining fields reach the constructor.
         */
        fun restore(
            canonicalJson: String,
            revisionSha256: String,
        ): MeetingMetadataSyncRevision {
            require(CanonicalSyncJson.canonicalizeObject(canonicalJson) == canonicalJson) {
                "meeting metadata revision must be canonical JSON"
            }
            val root = StrictJsonParser(canonicalJson).parse() as? JsonValue.ObjectValue
                ?: throw IllegalArgumentException("meeting metadata revision must be an object")
            // Comparing whole key sets rejects extra and missing fields alike, so an object
            // lacking title fails here.
            require(root.members.keys == metadataRevisionFields) {
                "meeting metadata revision fields are not exact"
            }
            require(root.requiredInt("schema_version") == 1)
            require(root.requiredString("kind") == "meeting_metadata_revision")
            return MeetingMetadataSyncRevision(
                workspaceId = root.requiredString("workspace_id"),
                meetingId = root.requiredString("meeting_id"),
                metadataVersion = root.requiredLong("metadata_version"),
                baseRevisionSha256 = root.optionalString("base_revision_sha256"),
                title = root.requiredString("title"),
                archived = root.requiredBoolean("archived"),
                canonicalJson = canonicalJson,
                revisionSha256 = revisionSha256,
            )
        }

        /**
         * Keys are written by hand in alphabetical order. The ids go in without escaping, which
         * relies on the pattern checks just below having passed first.
         */
        private fun encodeCanonicalJson(
            workspaceId: String,
            meetingId: String,
            metadataVersion: Long,
            baseRevisionSha256: String?,
            title: String,
            archived: Boolean,
        ): String {
            require(workspaceId.matches(canonicalUuid7Pattern))
            require(meetingId.matches(canonicalUuid7Pattern))
            require(metadataVersion >= 0)
            baseRevisionSha256?.let { require(it.matches(canonicalSha256Pattern)) }
            require((metadataVersion == 0L) == (baseRevisionSha256 == null)) {
                "only metadata version zero may be parentless"
            }
            requireValidSharedTitle(title)
            // A version-zero revision with no parent writes a literal null for
            // base_revision_sha256.
            val base = baseRevisionSha256?.let { buildString { appendJsonString(this, it) } } ?: "null"
            return "{" +
                "\"archived\":$archived," +
                "\"base_revision_sha256\":$base," +
                "\"kind\":\"meeting_metadata_revision\"," +
                "\"meeting_id\":\"$meetingId\"," +
                "\"metadata_version\":$metadataVersion," +
                "\"schema_version\":1," +
                "\"title\":${buildString { appendJsonString(this, title) }}," +
                "\"workspace_id\":\"$workspaceId\"" +
                "}"
        }

        // SHA-256 over a NUL-terminated domain tag followed by the canonical JSON.
        private fun digest(canonicalJson: String): String {
            // The tag bytes and the JSON bytes are hashed as one buffer, so the same JSON hashed
            // under a different tag yields a different digest.
            val bytes = MessageDigest.getInstance("SHA-256").digest(
                "ogin.sync.meeting_metadata_revision.v1\u0000".toByteArray(StandardCharsets.UTF_8) +
                    canonicalJson.toByteArray(StandardCharsets.UTF_8),
            )
            return bytes.toLowerHex()
        }
    }
}
