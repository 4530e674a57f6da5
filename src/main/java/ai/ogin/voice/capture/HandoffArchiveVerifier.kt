/*
 * Checks a handoff ZIP against an expected chunk list before any of its content is trusted, and
 * returns the manifest bytes only once every check has passed. The archive's file size is bounded
 * first, then its entry names must match the expected inventory exactly, and only after that are
 * entries read. The manifest and hash sidecar are read to an exact length. Each chunk is streamed
 * through SHA-256 with a running length cap. Any mismatch ends the call with an
 * IllegalArgumentException from require, and arithmetic overflow ends it with an
 * ArithmeticException.
 */
package ai.ogin.voice.capture

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

object HandoffArchiveVerifier {
    const val MAX_HANDOFF_CHUNKS = 30_000
    const val MAX_MANIFEST_BYTES = 16 * 1024 * 1024
    private const val MAX_ARCHIVE_OVERHEAD_BYTES = 32L * 1024 * 1024

    /** Checks the archive against the expected inventory and hashes, and returns the manifest bytes. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun verify(packageFile: File, expected: ExpectedHandoffArchive): ByteArray {
        require(packageFile.isFile)
        require(expected.chunks.isNotEmpty() && expected.chunks.size <= MAX_HANDOFF_CHUNKS)
        // Math.addExact throws ArithmeticException on overflow instead of wrapping, so a huge
        // declared chunk size cannot shrink the bound.
        val chunkBytes = expected.chunks.fold(0L) { total, chunk ->
            Math.addExact(total, chunk.byteCount)
        }
        val maxArchiveBytes = Math.addExact(chunkBytes, MAX_ARCHIVE_OVERHEAD_BYTES)
        // For example, chunks of 1000 and 2000 bytes allow an archive of 1 to 3000 + 32 MiB bytes.
        require(packageFile.length() in 1..maxArchiveBytes) { "handoff archive has an impossible compressed size" }
        ZipFile(packageFile).use { archive ->
            val entries = archive.entries().toList()
            // The extra two entries are the manifest and the hash sidecar.
            require(entries.size == expected.chunks.size + 2) { "handoff entry count mismatch" }
            require(entries.none { it.isDirectory }) { "handoff directories are not allowed" }
            val names = entries.map(ZipEntry::getName)
            require(names.distinct().size == names.size) { "duplicate handoff entry" }
            require(names.none(::unsafeName)) { "unsafe handoff entry" }
            // Together with the count and duplicate checks above, set equality means the archive
            // holds exactly these names and nothing else.
            require(names.toSet() == buildSet {
                add("mobile-handoff.json")
                add("audio/original.sha256")
                expected.chunks.forEach { add("audio/chunks/${it.fileName}") }
            }) { "handoff inventory mismatch" }

            val manifestEntry = requireNotNull(entries.singleOrNull { it.name == "mobile-handoff.json" })
            // ZipEntry.size is -1 when the size is unknown, which falls outside this range and is
            // rejected.
            require(manifestEntry.size in 1..MAX_MANIFEST_BYTES) { "handoff manifest is empty or oversized" }
            val manifest = archive.readExact(manifestEntry, manifestEntry.size)

            val hashEntry = requireNotNull(entries.singleOrNull { it.name == "audio/original.sha256" })
            // The sidecar must equal this exact line: the hex hash, two spaces, the name and a
            // newline. Reading exactly its length rejects both shorter and longer sidecars.
            val hashBytes = "${expected.originalAudioSha256}  original.wav\n".toByteArray(Charsets.US_ASCII)
            val entrySha = archive.readExact(hashEntry, hashBytes.size.toLong())
            require(MessageDigest.isEqual(entrySha, hashBytes)) { "original hash sidecar mismatch" }

            expected.chunks.forEach { chunk ->
                val entry = requireNotNull(entries.singleOrNull { it.name == "audio/chunks/${chunk.fileName}" })
                // The declared header size is checked first, and the streamed length is checked
                // below because the header alone does not prove it.
                require(entry.size == chunk.byteCount) { "handoff chunk size mismatch" }
                val digest = MessageDigest.getInstance("SHA-256")
                var length = 0L
                archive.getInputStream(entry).use { input ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        length = Math.addExact(length, read.toLong())
                        // Stops reading as soon as the decompressed output passes the expected
                        // size, so an oversized entry is never fully inflated.
                        require(length <= chunk.byteCount) { "handoff chunk expanded beyond its contract" }
                        digest.update(buffer, 0, read)
                    }
                }
                require(length == chunk.byteCount) { "handoff chunk is truncated" }
                val hex = digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
                // The digest is lowercase hex, so an expected hash written in uppercase never
                // matches.
                require(MessageDigest.isEqual(hex.toByteArray(Charsets.US_ASCII), chunk.sha256.toByteArray(Charsets.US_ASCII))) { "handoff chunk hash mismatch" }
            }
            return manifest
        }
    }

    @Throws(IOException::class)
    private fun ZipFile.readExact(entry: ZipEntry, expectedSize: Long): ByteArray {
        // Keeping expectedSize within MAX_MANIFEST_BYTES makes the toInt below exact.
        require(expectedSize in 0..MAX_MANIFEST_BYTES.toLong())
        val output = ByteArrayOutputStream(expectedSize.toInt())
        var length = 0L
        getInputStream(entry).use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                length = Math.addExact(length, read.toLong())
                require(length <= expectedSize) { "handoff entry expanded beyond its contract" }
                output.write(buffer, 0, read)
            }
        }
        require(length == expectedSize) { "handoff entry is truncated" }
        return output.toByteArray()
    }

    /**
     * Rejects absolute names, parent-directory steps, backslashes and NUL characters in entry
     * names.
     */
    private fun unsafeName(name: String): Boolean =
        name.startsWith("/") || name.contains("../") || name.contains('\\') || name.contains('\u0000')
}
