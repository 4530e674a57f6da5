/*
 * Produces a lowercase hex SHA-256 over a fixed tag ending in a NUL byte, then the seven fields in
 * a fixed order, each written as a four-byte big-endian length followed by its UTF-8 bytes; the
 * flag is hashed as the text "true" or "false".
 */
package ai.ogin.voice.history.db

import java.security.MessageDigest

/**
 * Hashes one meeting's mutable metadata fields. Each field is length-prefixed
 * so adjacent field values cannot alias.
 */
object MeetingMetadataRevision {
    fun sha256(
        workspaceId: String,
        originDeviceId: String,
        sessionId: String,
        meetingId: String,
        title: String,
        archived: Boolean,
        metadataVersion: Long,
    ): String {
        val fields = listOf(
            workspaceId,
            originDeviceId,
            sessionId,
            meetingId,
            title,
            archived.toString(),
            metadataVersion.toString(),
        )
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("ogin.android.meeting_metadata_revision.v1\u0000".toByteArray(Charsets.UTF_8))
        fields.forEach { field ->
            val bytes = field.toByteArray(Charsets.UTF_8)
            val length = bytes.size
            // The length is the UTF-8 byte count, not the character count: "é" adds 00 00 00 02
            // and then two bytes.
            digest.update(
                byteArrayOf(
                    (length ushr 24).toByte(),
                    (length ushr 16).toByte(),
                    (length ushr 8).toByte(),
                    length.toByte(),
                ),
            )
            digest.update(bytes)
        }
        // Each byte becomes two hex characters, high nibble first, so 0xAB becomes "ab" and the 32
        // digest bytes give 64 characters.
        return buildString(64) {
            digest.digest().forEach { byte ->
                val value = byte.toInt() and 0xff
                append("0123456789abcdef"[value ushr 4])
                append("0123456789abcdef"[value and 0x0f])
            }
        }
    }
}
