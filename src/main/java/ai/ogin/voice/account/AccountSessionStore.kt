/*
 * Persists a single account session as a JSON file in a private directory, encrypting the inner
 * record through the protector and wrapping it in an outer envelope that names the protection
 * scheme. Every public read, write and clear takes the in-process monitor and then an exclusive
 * file lock, in that order. Writes go to a synced temporary file that is atomically moved over the
 * session file. Reads check file type, size, envelope, decryption and fields in turn, and report
 * each failure as a distinct AccountSessionRead value instead of throwing.
 */
package ai.ogin.voice.account

import android.content.Context

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

import kotlin.io.use
import kotlin.text.Charsets

import org.json.JSONObject

internal class AccountSessionStore(
    rootDirectory: File,
    private val protector: SessionSecretProtector,
) {
    /**
     * noBackupFilesDir keeps the session directory out of Android automatic backup.
     */
    constructor(context: Context) : this(
        rootDirectory = File(context.noBackupFilesDir, ACCOUNT_DIRECTORY_NAME),
        protector = KeystoreSessionSecretProtector(),
    )

    /**
     * Kotlin initializes properties in declaration order, so root must come before the children
     * that are validated against it.
     */
    private val root = prepareRoot(rootDirectory)
    private val sessionFile = directChild(root, SESSION_FILE_NAME)
    private val lockFile = directChild(root, LOCK_FILE_NAME)

    val protectionLabel: String
        get() = protector.protectionLabel

    /**
     * Round-trips a fixed probe through protect and unprotect; a mismatch or any exception yields
     * false rather than an error.
     */
    fun verifyProtection(): Boolean =
        try {
            val probe = "oginai-protection-probe".toByteArray(Charsets.UTF_8)
            probe.contentEquals(protector.unprotect(protector.protect(probe)))
        } catch (_: Exception) {
            false
        }

    /**
     * The JVM monitor is needed because a second thread of the same process calling channel.lock
     * on an overlapping region gets an OverlappingFileLockException instead of waiting.
     */
    fun read(): AccountSessionRead =
        synchronized(PROCESS_LOCK) {
            withStoreLock { readUnlocked() }
        }

    fun write(record: AccountSessionRecord) {
        synchronized(PROCESS_LOCK) {
            withStoreLock {
                // Optional fields are written as explicit JSON null, so each key is present and
                // isNull reads it back as null.
                val inner = JSONObject()
                    .put("schema_version", 1)
                    .put("access_token", record.accessToken)
                    .put("expires_at_epoch_ms", record.expiresAtEpochMs)
                    .put("account_email", record.accountEmail ?: JSONObject.NULL)
                    .put("account_display_name", record.accountDisplayName ?: JSONObject.NULL)
                    .put("cached_plan", record.cachedPlan ?: JSONObject.NULL)
                // The label lets read reject a file written under a different protector.
                val outer = JSONObject()
                    .put("schema_version", 1)
                    .put("protection", protector.protectionLabel)
                    .put("ciphertext", protector.protect(inner.toString().toByteArray(Charsets.UTF_8)))
                val encoded = outer.toString().toByteArray(Charsets.UTF_8)
                // Uses the same 32768-byte bound that read enforces, so every record written here
                // passes the read size check.
                check(encoded.size <= MAX_SESSION_BYTES) { "session record is oversized" }
                // Write to a temporary file first, then atomically replace the session file.
                val temporary = directChild(root, ".session-${System.nanoTime()}.part")
                try {
                    temporary.outputStream().use { stream ->
                        stream.write(encoded)
                        stream.flush()
                        // Forces the bytes to storage before the rename, so the session file never
                        // points at unsynced content.
                        stream.fd.sync()
                    }
                    // Readers see either the old file or the new one, never a partial write.
                    Files.move(
                        temporary.toPath(),
                        sessionFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } finally {
                    // Runs on any failure; after a successful move the temporary file is already
                    // gone.
                    if (temporary.exists()) temporary.delete()
                }
            }
        }
    }

    fun clear() {
        synchronized(PROCESS_LOCK) {
            withStoreLock {
                // A missing file counts as already cleared.
                if (sessionFile.exists() && !sessionFile.delete()) {
                    throw AccountSessionCorruptionException("session record could not be removed")
                }
            }
        }
    }

    /**
     * Caller must hold both locks.
     */
    private fun readUnlocked(): AccountSessionRead {
        if (!sessionFile.exists()) return AccountSessionRead.Missing
        val metadata = try {
            // NOFOLLOW_LINKS describes a link itself, so a symlinked session file is caught by the
            // next check.
            Files.readAttributes(
                sessionFile.toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
        } catch (_: Exception) {
            return AccountSessionRead.Invalid("session metadata cannot be read")
        }
        if (!metadata.isRegularFile || metadata.isSymbolicLink) {
            return AccountSessionRead.Invalid("session path is not a regular file")
        }
        // For example, a zero-byte file or a 40000-byte file both return Invalid here.
        if (metadata.size() !in 1..MAX_SESSION_BYTES) {
            return AccountSessionRead.Invalid("session file is empty or oversized")
        }
        val outer = try {
            JSONObject(String(Files.readAllBytes(sessionFile.toPath()), Charsets.UTF_8))
        } catch (_: Exception) {
            return AccountSessionRead.Invalid("session file is malformed")
        }
        val plaintext = try {
            // A missing key or wrong type in the envelope throws inside this try and reports as
            // failed decryption.
            if (outer.getInt("schema_version") != 1 ||
                outer.getString("protection") != protector.protectionLabel
            ) {
                return AccountSessionRead.Invalid("session record protection is unknown")
            }
            protector.unprotect(outer.getString("ciphertext"))
        } catch (_: SessionProtectionUnavailableException) {
            return AccountSessionRead.ProtectionUnavailable
        } catch (_: Exception) {
            return AccountSessionRead.Invalid("session record failed decryption")
        }
        // Missing keys, a wrong inner schema, or any require failure in AccountSessionRecord all
        // map to failed validation.
        return try {
            val inner = JSONObject(String(plaintext, Charsets.UTF_8))
            require(inner.getInt("schema_version") == 1) { "inner schema is unknown" }
            AccountSessionRead.Loaded(
                AccountSessionRecord(
                    accessToken = inner.getString("access_token"),
                    expiresAtEpochMs = inner.getLong("expires_at_epoch_ms"),
                    accountEmail = if (inner.isNull("account_email")) null else inner.getString("account_email"),
                    accountDisplayName = if (inner.isNull("account_display_name")) {
                        null
                    } else {
                        inner.getString("account_display_name")
                    },
                    cachedPlan = if (inner.isNull("cached_plan")) null else inner.getString("cached_plan"),
                ),
            )
        } catch (_: Exception) {
            AccountSessionRead.Invalid("session record failed validation")
        }
    }

    // Serializes access across processes with an exclusive lock on the lock file.
    private fun <T> withStoreLock(block: () -> T): T {
        // RandomAccessFile in rw mode creates the lock file if absent; lock blocks until
        // exclusive, and both lock and channel are released even when block throws.
        if (Files.isSymbolicLink(lockFile.toPath())) {
            throw AccountSessionCorruptionException("session lock path is indirect")
        }
        RandomAccessFile(lockFile, "rw").channel.use { channel ->
            channel.lock().use {
                return block()
            }
        }
    }

    private companion object {
        /**
         * 32 * 1024 = 32768 bytes, typed Long to compare with file sizes.
         */
        const val MAX_SESSION_BYTES = 32 * 1024L
        const val ACCOUNT_DIRECTORY_NAME = "account"
        const val SESSION_FILE_NAME = "managed-cloud-session-v1.json"
        const val LOCK_FILE_NAME = ".managed-cloud-session.lock"
        /**
         * Lives in the companion, so all instances in one process share it.
         */
        val PROCESS_LOCK = Any()

        /**
         * Creates the directory if absent, refuses a symlink or non-directory, and returns the
         * canonical path that children are compared against.
         */
        fun prepareRoot(candidate: File): File {
            if (!candidate.exists() && !candidate.mkdirs()) {
                throw IllegalStateException("account directory could not be created")
            }
            val metadata = Files.readAttributes(
                candidate.toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
            require(metadata.isDirectory && !metadata.isSymbolicLink) {
                "account root must be a direct private directory"
            }
            return candidate.canonicalFile
        }

        fun directChild(parent: File, name: String): File {
            // Canonicalizing resolves ".." and symlinks, so a name such as "../x" or a link
            // pointing elsewhere changes the parent or name and is rejected.
            val child = File(parent, name).canonicalFile
            require(child.parentFile == parent.canonicalFile && child.name == name) {
                "account path escaped its private root"
            }
            return child
        }
    }
}
