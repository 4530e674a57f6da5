/*
 * Publishes a fully written temporary file under its final name so that the name never ends up
 * holding bytes other than the expected ones. Under one process-wide lock, an existing target must
 * already match the expected size and SHA-256, and the temporary file is then discarded. Otherwise
 * the file is hard-linked into place, which fails with EEXIST instead of overwriting. Rename is
 * the fallback only when links are refused or unsupported. The result is checked again, and the
 * parent directory is fsynced so the new name is durable.
 */
package ai.ogin.voice.capture

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants

import java.io.File
import java.io.FileDescriptor

object AtomicImmutablePublisher {
    private val lock = Any()
    private val hardLinkUnavailable = setOf(
        OsConstants.EACCES,
        OsConstants.EPERM,
        OsConstants.ENOSYS,
        OsConstants.EOPNOTSUPP
    )

    fun publish(temporary: File, target: File, expectedSize: Long, expectedSha256: String) {
        synchronized(lock) {
            require(temporary.isFile)
            // Both files must share a canonical parent, so link and rename stay in one directory
            // and the single directory fsync covers the new entry.
            require(temporary.canonicalFile.parentFile == target.canonicalFile.parentFile)
            if (target.exists()) {
                require(ArtifactIntegrity.matches(target, expectedSize, expectedSha256)) {
                    "immutable artifact already exists with different bytes"
                }
                temporary.delete()
                return
            }
            try {
                Os.link(temporary.absolutePath, target.absolutePath)
                Os.remove(temporary.absolutePath)
            } catch (error: ErrnoException) {
                if (error.errno == OsConstants.EEXIST) {
                    require(ArtifactIntegrity.matches(target, expectedSize, expectedSha256)) {
                        "concurrent immutable artifact differs from expected bytes"
                    }
                    temporary.delete()
                } else if (error.errno in hardLinkUnavailable) {
                    require(!target.exists()) { "immutable target appeared before fallback publish" }
                    // Hard links are unavailable here; fall back to rename once the target
                    // has been confirmed absent.
                    Os.rename(temporary.absolutePath, target.absolutePath)
                } else throw error
            }
            // Runs on every successful path, including the rename fallback, so a corrupted or
            // swapped file is rejected before the directory is synced.
            require(ArtifactIntegrity.matches(target, expectedSize, expectedSha256)) {
                "published immutable artifact failed exact verification"
            }
            fsyncDirectory(requireNotNull(target.parentFile))
        }
    }

    private fun fsyncDirectory(directory: File) {
        val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }
}
