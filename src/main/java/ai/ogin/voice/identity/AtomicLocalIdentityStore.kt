/*
 * Creates and reads one local identity record, holding user, workspace and device UUIDv7 ids plus
 * a creation time, inside a private directory. Every public call first takes a process-wide
 * monitor and then an exclusive lock on a separate lock file, so threads and processes are
 * serialized. loadOrCreate reads first and writes only when no record exists. Publishing is
 * create-only, either by hard-linking a synced temporary file or, on Android, by renaming a synced
 * temporary file under the store lock only when no record exists, so a record already written by
 * another writer wins and is returned. Reads treat a file that is
 * not regular, is empty or oversized, or does not decode as corruption.
 */
package ai.ogin.voice.identity

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes

class AtomicLocalIdentityStore private constructor(
    rootDirectory: File,
    private val directorySync: (File) -> Unit,
    private val androidExclusivePublish: Boolean,
) {
    /**
     * The root is validated and canonicalized before the child paths are derived, and the order of
     * these fields matters because identityFile and lockFile both resolve against root.
     */
    private val root: File = prepareRoot(rootDirectory)
    private val identityFile: File = directChild(root, IDENTITY_FILE_NAME)
    private val lockFile: File = directChild(root, LOCK_FILE_NAME)

    /**
     * The identity is kept under noBackupFilesDir, the directory is fsynced after publishing, and
     * publishing renames a synced temporary file.
     */
    constructor(context: Context) : this(
        rootDirectory = File(context.noBackupFilesDir, IDENTITY_DIRECTORY_NAME),
        directorySync = ::syncAndroidDirectory,
        androidExclusivePublish = true,
    )

    /**
     * This variant skips the directory sync and publishes through a hard link.
     */
    internal constructor(rootDirectory: File) : this(
        rootDirectory = rootDirectory,
        directorySync = {},
        androidExclusivePublish = false,
    )

    /**
     * Returns null only when no identity file exists; any other problem throws instead.
     */
    fun load(): LocalIdentitySnapshot? = synchronized(PROCESS_LOCK) {
        withStoreLock { loadUnlocked() }
    }

    fun loadOrCreate(nowEpochMs: Long = System.currentTimeMillis()): LocalIdentitySnapshot =
        synchronized(PROCESS_LOCK) {
            withStoreLock {
            // An existing identity is returned unchanged, so nowEpochMs matters only when the
            // record is first created.
            loadUnlocked()?.let { return@withStoreLock it }
            // UUIDv7 stores the timestamp in 48 bits.
            require(nowEpochMs in 0..0xFFFF_FFFF_FFFFL) {
                "identity creation time is outside UUIDv7 range"
            }
            val candidate = LocalIdentitySnapshot(
                userId = IdentityUuid7.new(nowEpochMs),
                workspaceId = IdentityUuid7.new(nowEpochMs),
                deviceId = IdentityUuid7.new(nowEpochMs),
                createdAtEpochMs = nowEpochMs,
            )
            // published is false when another writer's file already existed, and the re-read then
            // returns that writer's record instead of the candidate.
            val published = publishCreateOnly(LocalIdentityCodec.encode(candidate))
            // Re-reading from disk confirms that the stored bytes decode back to the same snapshot
            // that was written.
            val persisted = loadUnlocked()
                ?: throw LocalIdentityCorruptionException("identity disappeared after commit")
            if (published && persisted != candidate) {
                throw LocalIdentityCorruptionException("identity changed during commit")
            }
            persisted
            }
        }

    private fun loadUnlocked(): LocalIdentitySnapshot? {
        if (!identityFile.exists()) return null
        val attributes = try {
            // NOFOLLOW_LINKS reports a symbolic link at the identity path as the link itself, so
            // it is not followed to its target.
            Files.readAttributes(
                identityFile.toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
        } catch (error: Exception) {
            throw LocalIdentityCorruptionException(
                "identity metadata cannot be read",
                error,
            )
        }
        if (!attributes.isRegularFile || attributes.isSymbolicLink) {
            throw LocalIdentityCorruptionException("identity path is not a regular file")
        }
        // Size is checked before reading, so a large file is never loaded; the accepted range is 1
        // to 8192 bytes.
        if (attributes.size() !in 1..MAX_IDENTITY_BYTES) {
            throw LocalIdentityCorruptionException("identity file is empty or oversized")
        }
        val encoded = try {
            String(Files.readAllBytes(identityFile.toPath()), Charsets.UTF_8)
        } catch (error: Exception) {
            throw LocalIdentityCorruptionException("identity file cannot be read", error)
        }
        return try {
            LocalIdentityCodec.decode(encoded)
        } catch (error: RuntimeException) {
            throw LocalIdentityCorruptionException("identity file failed validation", error)
        }
    }

    private fun publishCreateOnly(encoded: String): Boolean {
        if (androidExclusivePublish) return publishAndroidCreateOnly(encoded)
        // The temporary name is unique for each call, and directChild keeps it inside root.
        val temporary = directChild(root, ".identity-${IdentityUuid7.new()}.part")
        try {
            FileOutputStream(temporary).use { output ->
                output.write(encoded.toByteArray(Charsets.UTF_8))
                output.flush()
                // The data is fsynced before linking, so the identity name never points at content
                // that has not been synced.
                output.fd.sync()
            }
            try {
                // createLink fails when the target already exists, which makes publishing
                // create-only: a second writer gets false and does not overwrite.
                Files.createLink(identityFile.toPath(), temporary.toPath())
            } catch (_: FileAlreadyExistsException) {
                return false
            }
            directorySync(root)
            return true
        } finally {
            // The temporary name is removed in every outcome; after a successful link, the
            // identity file still holds the data.
            if (temporary.exists()) temporary.delete()
        }
    }

    private fun publishAndroidCreateOnly(encoded: String): Boolean {
        val temporary = directChild(root, ".identity-${IdentityUuid7.new()}.part")
        try {
            // The data is written and synced under a temporary name; the mode grants read and
            // write to the owner only.
            val descriptor = android.system.Os.open(
                temporary.absolutePath,
                android.system.OsConstants.O_WRONLY or
                    android.system.OsConstants.O_CREAT or
                    android.system.OsConstants.O_EXCL,
                android.system.OsConstants.S_IRUSR or
                    android.system.OsConstants.S_IWUSR,
            )
            try {
                FileOutputStream(descriptor).use { output ->
                    output.write(encoded.toByteArray(Charsets.UTF_8))
                    output.flush()
                    output.fd.sync()
                }
            } finally {
                android.system.Os.close(descriptor)
            }
            // The store lock is held, so an existing record here means another writer won.
            if (Files.exists(identityFile.toPath(), LinkOption.NOFOLLOW_LINKS)) return false
            android.system.Os.rename(temporary.absolutePath, identityFile.absolutePath)
            directorySync(root)
            return true
        } finally {
            if (temporary.exists()) temporary.delete()
        }
    }

    /**
     * Opens the lock file read-write, creating it if absent, and holds an exclusive channel lock
     * while block runs; the lock and the channel are released whether block returns or throws.
     */
    private fun <T> withStoreLock(block: () -> T): T {
        require(Files.isSymbolicLink(lockFile.toPath()).not()) {
            throw LocalIdentityCorruptionException("identity lock path is indirect")
        }
        return RandomAccessFile(lockFile, "rw").channel.use { channel ->
            channel.lock().use { block() }
        }
    }

    private companion object {
        const val IDENTITY_DIRECTORY_NAME = "identity"
        const val IDENTITY_FILE_NAME = "local-identity-v1.json"
        const val LOCK_FILE_NAME = ".local-identity.lock"
        const val MAX_IDENTITY_BYTES = 8L * 1024
        /**
         * Shared by all instances so that threads in one process queue here, because a JVM rejects
         * an overlapping FileChannel lock taken twice by the same process.
         */
        val PROCESS_LOCK = Any()

        /**
         * Creates the directory when it is absent, requires it to be a real directory and not a
         * link, and returns its canonical form.
         */
        fun prepareRoot(candidate: File): File {
            if (!candidate.exists() && !candidate.mkdirs()) {
                throw IllegalStateException("identity directory could not be created")
            }
            val attributes = Files.readAttributes(
                candidate.toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
            require(attributes.isDirectory && !attributes.isSymbolicLink) {
                "identity root must be a direct private directory"
            }
            return candidate.canonicalFile
        }

        /**
         * Canonicalizing resolves ".." and links, so a name such as "../x", or one that resolves
         * elsewhere, fails the check on parent and name.
         */
        fun directChild(parent: File, name: String): File {
            val child = File(parent, name).canonicalFile
            require(
                child.parentFile == parent.canonicalFile && child.name == name
            ) { "identity path escaped its private root" }
            return child
        }

        /**
         * Fsyncing the directory makes a new entry in it durable; the descriptor is closed even
         * when fsync throws.
         */
        fun syncAndroidDirectory(directory: File) {
            val descriptor = android.system.Os.open(
                directory.absolutePath,
                android.system.OsConstants.O_RDONLY,
                0,
            )
            try {
                android.system.Os.fsync(descriptor)
            } finally {
                android.system.Os.close(descriptor)
            }
        }
    }
}
