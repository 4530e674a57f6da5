/*
 * Checks a source descriptor: when present it needs a schema version from 1 to 3 and a digest
 * matching the meeting row's SHA-256 pattern.
 */
package ai.ogin.voice.history.db

internal fun requireValidSourceDescriptor(
    present: Boolean,
    schemaVersion: Int?,
    sha256: String?,
) {
    if (present) {
        require(schemaVersion != null && schemaVersion in 1..3)
        require(sha256 != null && MeetingRow.SHA256_PATTERN.matches(sha256))
    } else {
        // Without a source, neither the schema version nor the digest may be set.
        require(schemaVersion == null && sha256 == null)
    }
}
