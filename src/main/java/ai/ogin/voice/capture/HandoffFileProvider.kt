/*
 * Serves completed handoff ZIPs read-only through content URIs of the form handoff/session id/file
 * name under the package's ".files" authority. uriFor builds those URIs on the sharing side.
 * resolve parses an incoming URI and confines it to the handoff directory. verifiedResolve also
 * loads the saved capture state for the session and requires a complete phase, the same path and a
 * matching size and hash before openFile or query touch the file. insert, delete and update always
 * throw.
 */
package ai.ogin.voice.capture

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/** Exposes an integrity-checked completed handoff ZIP read-only. */
class HandoffFileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String = "application/zip"

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the exact mode "r" is accepted, so "rw", "w" and "rt" all fail.
        if (mode != "r") throw FileNotFoundException("handoff packages are read-only")
        return ParcelFileDescriptor.open(verifiedResolve(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val file = verifiedResolve(uri)
        // A null projection yields the display name and size, and any other requested column is
        // silently dropped.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val supported = columns.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        val cursor = MatrixCursor(supported.toTypedArray(), 1)
        // Each value is added in the same order as the supported column names.
        cursor.addRow(supported.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length() })
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("handoff provider is read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("handoff provider is read-only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("handoff provider is read-only")

    private fun resolve(uri: Uri): File {
        val appContext = requireNotNull(context)
        val expectedAuthority = "${appContext.packageName}.files"
        // This must match the authority that uriFor builds.
        require(uri.authority == expectedAuthority) { "unexpected authority" }
        require(
            uri.pathSegments.size == 3 &&
                uri.pathSegments.first() == "handoff"
        ) { "unexpected handoff URI" }
        val sessionId = uri.pathSegments[1]
        // The session id must be "session-" followed by 32 lowercase hex digits.
        require(sessionId.matches(Regex("session-[0-9a-f]{32}"))) { "unexpected session identity" }
        val root = File(appContext.filesDir, PATH_SEGMENT).canonicalFile
        // canonicalFile resolves ".." and symlinks, so the parent check below rejects a last
        // segment such as "../x" or a link pointing outside the directory.
        val candidate = File(root, uri.pathSegments.last()).canonicalFile
        require(candidate.parentFile == root && candidate.name.endsWith(".ogin-mobile.zip")) {
            "handoff path escaped the share directory"
        }
        return candidate
    }

    private fun verifiedResolve(uri: Uri): File {
        val packageFile = resolve(uri)
        val sessionId = uri.pathSegments[1]
        // Any exception while loading the state, as well as a missing state, is reported as
        // FileNotFoundException.
        val state =
            runCatching {
                AtomicCaptureStore(requireNotNull(context)).load(sessionId)
            }.getOrNull()
                ?: throw FileNotFoundException("handoff state not found")
        // The stored path is compared as a string with absolutePath. The null checks let the size
        // and hash be passed to ArtifactIntegrity.matches as non-null values.
        if (
            state.sessionId != sessionId ||
            state.phase != CapturePhase.COMPLETE ||
            state.handoffPackagePath != packageFile.absolutePath ||
            state.handoffPackageSha256 == null ||
            state.handoffPackageByteCount == null ||
            !ArtifactIntegrity.matches(
                packageFile,
                state.handoffPackageByteCount,
                state.handoffPackageSha256,
            )
        ) {
            throw FileNotFoundException("handoff package integrity check failed")
        }
        return packageFile
    }

    companion object {
        private const val PATH_SEGMENT = "handoff"

        /**
         * Applies the same session id pattern and directory confinement as resolve, so every URI
         * it returns passes resolve. Whether the file belongs to that session is left to
         * verifiedResolve.
         */
        fun uriFor(context: Context, sessionId: String, file: File): Uri {
            require(sessionId.matches(Regex("session-[0-9a-f]{32}")))
            val root = File(context.filesDir, PATH_SEGMENT).canonicalFile
            val candidate = file.canonicalFile
            require(candidate.parentFile == root && candidate.name.endsWith(".ogin-mobile.zip"))
            return Uri.Builder()
                .scheme("content")
                .authority("${context.packageName}.files")
                .appendPath(PATH_SEGMENT)
                .appendPath(sessionId)
                .appendPath(candidate.name)
                .build()
        }
    }
}
