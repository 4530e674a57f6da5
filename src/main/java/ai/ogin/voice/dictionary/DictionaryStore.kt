/*
 * Stores dictionary entries as one JSON file in a directory, and runs every read and rewrite in
 * the process under one shared lock. The two public constructors choose the file hooks. The
 * Android one uses lstat checks (including a single hard link), rename and a directory fsync. The
 * File one uses NIO attributes, a replacing move and no directory sync. load decodes the file or
 * returns an empty list. save and delete reload the current contents, change them, rewrite the
 * file through atomicWrite and return the new list.
 */
package ai.ogin.voice.dictionary

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

class DictionaryStore private constructor(
    rootDirectory: File,
    private val validateFile: (directory: File, file: File) -> Unit,
    private val replaceFile: (source: File, target: File) -> Unit,
    private val syncDirectory: (directory: File) -> Unit,
) {
    constructor(context: Context) : this(
        rootDirectory = context.noBackupFilesDir.absoluteFile,
        validateFile = ::requireAndroidPrivateRegularFile,
        replaceFile = { source, target -> Os.rename(source.absolutePath, target.absolutePath) },
        syncDirectory = ::syncAndroidDirectory,
    )

    constructor(rootDirectory: File) : this(
        rootDirectory = rootDirectory.absoluteFile,
        validateFile = ::requirePortablePrivateRegularFile,
        replaceFile = { source, target ->
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        },
        syncDirectory = {},
    )

    /**
     * canonicalFile resolves symbolic links, so every later parent check compares against the real
     * directory path.
     */
    private val directory = rootDirectory.canonicalFile.also {
        require(it.isDirectory) { "dictionary directory is missing" }
    }
    /**
     * FILE_NAME has no separator, so its parent must equal directory, and the check enforces that.
     */
    private val destination = File(directory, FILE_NAME).absoluteFile.also {
        require(it.parentFile == directory) { "dictionary path escaped its directory" }
    }

    /**
     * PROCESS_LOCK lives in the companion, so it serializes all instances in the process, not just
     * this one.
     */
    fun load(): List<DictionaryEntry> = synchronized(PROCESS_LOCK) { loadUnlocked() }

    private fun loadUnlocked(): List<DictionaryEntry> {
        // A missing file counts as an empty dictionary, while an existing zero-length file is
        // rejected by readBounded.
        if (!destination.exists()) return emptyList()
        requirePrivateRegularFile(destination)
        return DictionaryJson.decode(readBounded(destination))
    }

    fun save(entry: DictionaryEntry): List<DictionaryEntry> = synchronized(PROCESS_LOCK) {
        // LinkedHashMap keeps the file order, and a duplicate id in the file collapses to its last
        // entry.
        val entries = loadUnlocked().associateByTo(LinkedHashMap()) { it.id }
        // Readings are compared ignoring case, and the entry's own id is excluded, so re-saving an
        // entry passes. For example, a stored "a" with reading "Ab" blocks a new "b" with reading
        // "aB".
        require(entries.values.none { it.id != entry.id && it.reading.equals(entry.reading, ignoreCase = true) }) {
            "同じ読みの用語がすでに登録されています"
        }
        // Replacing an existing id is allowed at the cap, but a new id is added only while fewer
        // than 1000 entries exist.
        require(entries.containsKey(entry.id) || entries.size < MAX_ENTRIES) {
            "登録できる用語数の上限です"
        }
        entries[entry.id] = entry
        // Sorts newest first by updatedAtEpochMs and breaks ties by ascending id, so the written
        // order is deterministic.
        val next = entries.values.sortedWith(compareByDescending<DictionaryEntry> { it.updatedAtEpochMs }.thenBy { it.id })
        atomicWrite(DictionaryJson.encode(next))
        next
    }

    fun delete(id: String): List<DictionaryEntry> = synchronized(PROCESS_LOCK) {
        val next = loadUnlocked().toMutableList()
        // removeAll returns false when nothing matched, so an unknown id throws before any write.
        require(next.removeAll { it.id == id }) { "削除する用語が見つかりません" }
        atomicWrite(DictionaryJson.encode(next))
        next
    }

    private fun readBounded(file: File): String {
        val length = file.length()
        // The 1..1 MiB bound is checked on the byte size before reading, which rejects an empty
        // file.
        require(length in 1..MAX_FILE_BYTES) { "dictionary JSON is empty or oversized" }
        return file.readText(Charsets.UTF_8)
    }

    // Writes to a synced temporary file in the same directory, then moves it over the destination.
    private fun atomicWrite(encoded: String) {
        val currentDirectory = directory
        require(currentDirectory.isDirectory) { "dictionary directory is missing" }
        // Rejects the write if the directory path now resolves through a symbolic link.
        require(currentDirectory.canonicalFile == currentDirectory.absoluteFile) {
            "dictionary directory is indirect"
        }
        val bytes = encoded.toByteArray(Charsets.UTF_8)
        require(bytes.size.toLong() in 1..MAX_FILE_BYTES) { "dictionary JSON is empty or oversized" }
        // The temporary file is in the same directory, so the replace stays within one filesystem.
        val temporary = File.createTempFile("dictionary-", ".tmp", currentDirectory)
        try {
            temporary.outputStream().use { stream ->
                stream.write(bytes)
                stream.flush()
                // Syncs the bytes to storage before the replace, so the renamed file already holds
                // its full contents.
                stream.fd.sync()
            }
            requirePrivateRegularFile(temporary)
            replaceFile(temporary, destination)
            requirePrivateRegularFile(destination)
            // Makes the rename itself durable on Android; the portable constructor passes a no-op.
            syncDirectory(currentDirectory)
        } finally {
            // After a successful replace the temporary file no longer exists, so this deletes only
            // on failure.
            if (temporary.exists()) temporary.delete()
        }
    }

    private fun requirePrivateRegularFile(file: File) = validateFile(directory, file)

    companion object {
        const val FILE_NAME = "mobile-dictionary-v1.json"
        const val MAX_ENTRIES = 1_000
        const val MAX_FILE_BYTES = 1_048_576L
        private val PROCESS_LOCK = Any()

        internal fun requireAndroidPrivateRegularFile(directory: File, file: File) {
            requireDirectChild(directory, file)
            val stat = Os.lstat(file.absolutePath)
            require(OsConstants.S_ISREG(stat.st_mode)) { "dictionary path is not a regular file" }
            // A link count of exactly one rejects a file that is also reachable under another
            // name.
            require(stat.st_nlink == 1L) { "dictionary file has multiple hard links" }
        }

        internal fun requirePortablePrivateRegularFile(directory: File, file: File) {
            requireDirectChild(directory, file)
            val attributes = Files.readAttributes(
                file.toPath(),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
            require(attributes.isRegularFile && !attributes.isSymbolicLink) {
                "dictionary path is not a regular file"
            }
        }

        private fun requireDirectChild(directory: File, file: File) {
            require(file.absoluteFile.parentFile == directory) { "dictionary path escaped its directory" }
            // The canonical path equals the absolute one only when no symbolic link occurs along
            // the path.
            require(file.canonicalFile == file.absoluteFile) { "dictionary path is indirect" }
        }

        internal fun syncAndroidDirectory(directory: File) {
            // The directory is opened read-only just to obtain a descriptor that fsync can flush.
            val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
        }
    }
}
