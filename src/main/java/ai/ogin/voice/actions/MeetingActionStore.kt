/*
 * Keeps the meeting action ledger as one JSON file in a private directory and sends every change
 * through MeetingActionPolicy. Each mutation holds a process-wide lock while it reads the ledger,
 * asks the policy for the next one, writes it with a temp file and a replace, then rereads the
 * file so callers get what is on disk. The injected validate, replace and sync functions let both
 * constructors share this logic.
 */
package ai.ogin.voice.actions

import ai.ogin.voice.dictionary.DictionaryStore.Companion.requireAndroidPrivateRegularFile
import ai.ogin.voice.dictionary.DictionaryStore.Companion.requirePortablePrivateRegularFile
import ai.ogin.voice.dictionary.DictionaryStore.Companion.syncAndroidDirectory
import ai.ogin.voice.finalresults.MobileFinalResult
import ai.ogin.voice.identity.AtomicLocalIdentityStore
import android.content.Context
import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class MeetingActionStore private constructor(
    rootDirectory: File,
    private val actorId: String,
    private val validateFile: (File, File) -> Unit,
    private val replaceFile: (File, File) -> Unit,
    private val syncDirectory: (File) -> Unit,
) {
    /**
     * Android setup: stores the file under noBackupFilesDir, takes the actor from the local
     * identity, and replaces by rename plus a directory sync.
     */
    constructor(context: Context) : this(
        rootDirectory = context.noBackupFilesDir.absoluteFile,
        actorId = AtomicLocalIdentityStore(context).loadOrCreate().userId,
        validateFile = ::requireAndroidPrivateRegularFile,
        replaceFile = { source, target ->
            Os.rename(source.absolutePath, target.absolutePath)
        },
        syncDirectory = ::syncAndroidDirectory,
    )

    /**
     * Portable setup: replaces with Files.move over any existing file and skips the directory
     * sync.
     */
    constructor(rootDirectory: File, actorId: String) : this(
        rootDirectory = rootDirectory.absoluteFile,
        actorId = actorId,
        validateFile = ::requirePortablePrivateRegularFile,
        replaceFile = { source, target ->
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        },
        syncDirectory = {},
    )

    /**
     * Canonicalizing resolves symlinks and dot segments; construction fails unless the root is an
     * existing directory.
     */
    private val directory: File = rootDirectory.canonicalFile.also { candidate ->
        require(candidate.isDirectory)
    }
    /**
     * Ensures FILE_NAME adds no extra path segments, so the ledger sits directly in the directory.
     */
    private val destination = File(directory, FILE_NAME).absoluteFile.also { candidate ->
        require(candidate.parentFile == directory)
    }

    fun load(): MeetingActionLedger = synchronized(PROCESS_LOCK) { loadUnlocked() }

    fun refreshAiDrafts(result: MobileFinalResult): MeetingActionLedger = synchronized(PROCESS_LOCK) {
        val loaded = loadUnlocked()
        val next = MeetingActionPolicy.refreshAiDrafts(loaded, result, actorId)
        // Writes only when the policy returned a different ledger, so an unchanged refresh leaves
        // the file untouched.
        if (next != loaded) atomicWrite(ActionLedgerJson.encode(next))
        if (next != loaded) loadUnlocked() else loaded
    }

    fun createManual(
        result: MobileFinalResult,
        title: String,
        description: String,
        owner: String?,
        dueDate: String?,
        priority: MeetingActionPriority,
        evidenceSegmentId: String,
    ): MeetingActionLedger = synchronized(PROCESS_LOCK) {
        val next = MeetingActionPolicy.createManual(
            loadUnlocked(), result, actorId, title, description, owner = owner, dueDate = dueDate,
            priority = priority, evidenceSegmentId = evidenceSegmentId,
        )
        // Always writes, even if the ledger came back unchanged.
        atomicWrite(ActionLedgerJson.encode(next))
        loadUnlocked()
    }

    fun update(
        result: MobileFinalResult,
        actionId: String,
        expectedVersion: Int,
        change: MeetingActionChange,
        changeReason: String,
    ): MeetingActionLedger = synchronized(PROCESS_LOCK) {
        val next = MeetingActionPolicy.update(
            loadUnlocked(), result, actorId, actionId, expectedVersion, change, changeReason,
        )
        atomicWrite(ActionLedgerJson.encode(next))
        loadUnlocked()
    }

    /**
     * Reads through load, so it takes the lock; the newest version comes first.
     */
    fun history(actionId: String): List<MeetingActionEvent> = load().events.filter { it.actionId == actionId }
        .sortedByDescending { it.toVersion }

    private fun loadUnlocked(): MeetingActionLedger {
        // A missing file means an empty ledger, but an existing empty file fails the length check
        // below.
        if (!destination.exists()) return MeetingActionLedger()
        validateFile(directory, destination)
        val length = destination.length()
        // Rejects empty files and files over 8 MiB before reading the whole file into memory.
        require(length in 1..MAX_FILE_BYTES)
        return ActionLedgerJson.decode(destination.readText(Charsets.UTF_8))
    }

    private fun atomicWrite(encoded: String) {
        val bytes = encoded.toByteArray(Charsets.UTF_8)
        require(bytes.size.toLong() in 1..MAX_FILE_BYTES)
        // The temporary file goes in the same directory, so the replace stays on one file system.
        val temporary = File.createTempFile("actions-", ".tmp", directory)
        try {
            FileOutputStream(temporary).use { output ->
                output.write(bytes)
                output.flush()
                // Forces the bytes to storage before the replace makes them visible.
                output.fd.sync()
            }
            validateFile(directory, temporary)
            replaceFile(temporary, destination)
            validateFile(directory, destination)
            syncDirectory(directory)
            // Reads the file back and requires it to match the written ledger.
            require(loadUnlocked() == ActionLedgerJson.decode(encoded))
        } finally {
            // After a successful replace the temporary file is gone, so this only cleans up after
            // a failure.
            if (temporary.exists()) temporary.delete()
        }
    }

    companion object {
        const val FILE_NAME = "mobile-meeting-actions-v1.json"
        const val MAX_FILE_BYTES = 8L * 1024L * 1024L
        private val PROCESS_LOCK = Any()
    }
}
