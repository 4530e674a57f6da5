/*
 * Host stand-in (test source root, not app code): a Robolectric shadow of libcore.io.Linux, the
 * host side of android.system.Os. Robolectric 4.18.1 leaves rename, link and remove without
 * effect, gives lstat a link count of 0 and cannot open a directory, so the stores that publish
 * files through Os would lose their data under the host. This shadow does those calls, and open,
 * fsync and close, on the real file system through java.nio with their POSIX meaning, and throws
 * ErrnoException with the matching errno. It is registered for every test and for the start in
 * src/test/resources/robolectric.properties (shadows=).
 */
package ai.ogin.voice.stubs

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.Closeable
import java.io.FileDescriptor
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowLinuxFiles : ShadowLinux() {

    /** rename(2): replaces an existing target atomically. */
    @Implementation
    protected fun rename(oldPath: String, newPath: String): Unit = call("rename") {
        Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE)
    }

    /** link(2): a second name for the same file; fails with EEXIST when the new name exists. */
    @Implementation
    protected fun link(oldPath: String, newPath: String): Unit = call("link") {
        Files.createLink(Paths.get(newPath), Paths.get(oldPath))
    }

    /** remove(3): unlinks a file or removes an empty directory. */
    @Implementation
    protected fun remove(path: String): Unit = call("remove") { Files.delete(Paths.get(path)) }

    /** lstat(2): the link itself is described, with its real type, mode and link count. */
    @Implementation
    override fun lstat(path: String): StructStat = call("lstat") {
        val unix = Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS)
        fun long(name: String) = (unix[name] as Number).toLong()
        fun seconds(name: String) = (unix[name] as FileTime).toMillis() / 1000
        StructStat(
            long("dev"), long("ino"), long("mode").toInt(), long("nlink"),
            long("uid").toInt(), long("gid").toInt(), long("rdev"), long("size"),
            seconds("lastAccessTime"), seconds("lastModifiedTime"), seconds("ctime"),
            4096L, (long("size") + 511) / 512,
        )
    }

    /**
     * open(2) with O_CREAT, O_EXCL and O_TRUNC; a directory opens read-only, so that it can be
     * fsynced.
     */
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor = call("open") {
        val file = Paths.get(path)
        val writable = flags and OsConstants.O_ACCMODE != OsConstants.O_RDONLY
        if (Files.isDirectory(file)) {
            if (writable) throw ErrnoException("open", OsConstants.EISDIR)
            val channel = FileChannel.open(file, StandardOpenOption.READ)
            return@call FileDescriptor().also { OPEN[it] = channel }
        }
        val create = flags and OsConstants.O_CREAT != 0
        if (create && flags and OsConstants.O_EXCL != 0) {
            Files.createFile(file)
            applyMode(file, mode)
        } else if (!Files.exists(file)) {
            if (!create) throw NoSuchFileException(path)
            Files.createFile(file)
            applyMode(file, mode)
        }
        val access = RandomAccessFile(file.toFile(), if (writable) "rw" else "r")
        if (writable && flags and OsConstants.O_TRUNC != 0) access.setLength(0)
        access.fd.also { OPEN[it] = access }
    }

    /** fsync(2) of a file or of a directory opened by open. */
    @Implementation
    protected fun fsync(descriptor: FileDescriptor): Unit = call("fsync") {
        val channel = OPEN[descriptor]
        if (channel is FileChannel) channel.force(true) else descriptor.sync()
    }

    /** close(2): closes what open opened. */
    @Implementation
    protected fun close(descriptor: FileDescriptor): Unit = call("close") {
        OPEN.remove(descriptor)?.close()
    }

    private fun applyMode(file: Path, mode: Int) {
        val bits = PosixFilePermission.values()
        // PosixFilePermission lists OWNER_READ first, matching the bit 0400 down to 0001.
        val permissions = bits.filterIndexed { index, _ -> mode and (0x100 shr index) != 0 }.toSet()
        Files.setPosixFilePermissions(file, permissions)
    }

    private inline fun <T> call(name: String, block: () -> T): T = try {
        block()
    } catch (error: ErrnoException) {
        throw error
    } catch (error: IOException) {
        throw ErrnoException(name, errnoOf(error), error)
    }

    private fun errnoOf(error: IOException): Int = when (error) {
        is NoSuchFileException -> OsConstants.ENOENT
        is FileAlreadyExistsException -> OsConstants.EEXIST
        is AccessDeniedException -> OsConstants.EACCES
        is DirectoryNotEmptyException -> OsConstants.ENOTEMPTY
        is NotDirectoryException -> OsConstants.ENOTDIR
        else -> when {
            error.message.orEmpty().contains("Is a directory") -> OsConstants.EISDIR
            error.message.orEmpty().contains("Not a directory") -> OsConstants.ENOTDIR
            else -> OsConstants.EIO
        }
    }

    private companion object {
        /** What each descriptor that open returned holds open, until close. */
        val OPEN: MutableMap<FileDescriptor, Closeable> = Collections.synchronizedMap(WeakHashMap())
    }
}
