/*
 * Wraps a meeting-history store scoped to one local identity's workspace, running every call under
 * a single lock and turning exceptions into typed failure results rather than throwing. The
 * companion's open path resolves the identity, checks whether a database file already exists, and
 * reads the legacy catalog and runs bootstrap only when bootstrap has not already completed. Edits
 * use optimistic concurrency: callers pass the updatedAt stamp they last saw, and the repository
 * computes a strictly later stamp for the write. After close, every call returns CLOSED.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.history.MeetingHistoryRecord
import ai.ogin.voice.identity.AtomicLocalIdentityStore
import ai.ogin.voice.identity.LocalIdentitySnapshot
import android.content.Context
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.attribute.BasicFileAttributes

class RoomMeetingHistoryRepository(
  private val identity: LocalIdentitySnapshot,
  private val persistence: RoomMeetingHistoryPersistence,
  private val nowEpochMs: () -> Long,
) : Closeable {
  /**
   * Guards closed and serializes all persistence access, so only one read, write or close runs at
   * a time.
   */
  private val lock = Any()
  /**
   * Only close() sets this, and nothing ever sets it back to false.
   */
  private var closed = false

  fun list(limit: Int = 500): RoomMeetingHistoryResult<List<MeetingHistoryRecord>> =
    synchronized(lock) {
      when {
        closed -> RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.CLOSED)
        // The limit is checked before storage is touched. Both 0 and 501 fail, while 1 and 500
        // pass.
        limit !in 1..500 -> RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.INVALID_REQUEST)
        else -> safely(RoomMeetingHistoryFailure.READ_FAILED) { persistence.list(identity.workspaceId, limit) }
      }
    }

  fun get(sessionId: String): RoomMeetingHistoryResult<MeetingHistoryRecord?> = synchronized(lock) {
    when {
      closed -> RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.CLOSED)
      // A session id that does not match MeetingRow's pattern fails as INVALID_REQUEST and never
      // reaches the query.
      !MeetingRow.SESSION_ID_PATTERN.matches(sessionId) ->
        RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.INVALID_REQUEST)
      else -> safely(RoomMeetingHistoryFailure.READ_FAILED) { persistence.get(identity.workspaceId, sessionId) }
    }
  }

  fun reconcile(records: List<MeetingHistoryRecord>): RoomMeetingHistoryResult<RoomMeetingHistoryReconcileResult> =
    synchronized(lock) {
      when {
        closed -> RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.CLOSED)
        // The whole batch is rejected, with nothing written, if it is over 500 entries or if any
        // sessionId or meetingId repeats. For example, session ids a, b, a give 2 distinct values
        // for 3 records.
        records.size > 500 ->
          RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.INVALID_REQUEST)
        records.map { it.sessionId }.distinct().size != records.size ->
          RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.INVALID_REQUEST)
        records.map { it.meetingId }.distinct().size != records.size ->
          RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.INVALID_REQUEST)
        else ->
          safely(RoomMeetingHistoryFailure.WRITE_FAILED) { persistence.reconcile(identity, records) }
      }
    }

  fun updateTitle(
    sessionId: String,
    value: String,
    expectedUpdatedAtEpochMs: Long,
  ): RoomMeetingHistoryResult<RoomMeetingHistoryMutation> = synchronized(lock) {
    if (closed) {
      return RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.CLOSED)
    }
    // The title is normalized before the other arguments are checked, so a blank title fails even
    // when the session id and stamp are valid.
    val normalizedTitle = normalizeTitle(value)
      ?: return RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.INVALID_REQUEST)
    if (!MeetingRow.SESSION_ID_PATTERN.matches(sessionId) || expectedUpdatedAtEpochMs <= 0L) {
      return RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.INVALID_REQUEST)
    }
    // For example, with an expected stamp of 1000 and a device clock at 900, the write uses 1001.
    // With the clock at 5000, it uses 5000.
    val nextUpdatedAt = nextTimestamp(expectedUpdatedAtEpochMs)
      ?: return RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.INVALID_REQUEST)
    // A false return from persistence becomes NOT_FOUND_OR_STALE inside a Success. Only an
    // exception becomes WRITE_FAILED.
    safely(RoomMeetingHistoryFailure.WRITE_FAILED) {
      if (
        persistence.updateTitle(
          identity = identity,
          sessionId = sessionId,
          title = normalizedTitle,
          expectedUpdatedAtEpochMs = expectedUpdatedAtEpochMs,
          newUpdatedAtEpochMs = nextUpdatedAt,
        )
      ) {
        RoomMeetingHistoryMutation.UPDATED
      } else {
        RoomMeetingHistoryMutation.NOT_FOUND_OR_STALE
      }
    }
  }

  fun setArchived(
    sessionId: String,
    archived: Boolean,
    expectedUpdatedAtEpochMs: Long,
  ): RoomMeetingHistoryResult<RoomMeetingHistoryMutation> = synchronized(lock) {
    if (closed) {
      return RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.CLOSED)
    }
    // Uses the same checks and stamp rule as updateTitle, without the title step.
    if (!MeetingRow.SESSION_ID_PATTERN.matches(sessionId) || expectedUpdatedAtEpochMs <= 0L) {
      return RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.INVALID_REQUEST)
    }
    val nextUpdatedAt = nextTimestamp(expectedUpdatedAtEpochMs)
      ?: return RoomMeetingHistoryResult.Failed(RoomMeetingHistoryFailure.INVALID_REQUEST)
    safely(RoomMeetingHistoryFailure.WRITE_FAILED) {
      if (
        persistence.setArchived(
          identity = identity,
          sessionId = sessionId,
          archived = archived,
          expectedUpdatedAtEpochMs = expectedUpdatedAtEpochMs,
          newUpdatedAtEpochMs = nextUpdatedAt,
        )
      ) {
        RoomMeetingHistoryMutation.UPDATED
      } else {
        RoomMeetingHistoryMutation.NOT_FOUND_OR_STALE
      }
    }
  }

  /**
   * Calling this again does nothing. Because closed is set before closing persistence, a failed
   * close is swallowed and later calls still get CLOSED.
   */
  override fun close() {
    synchronized(lock) {
      if (!closed) {
        closed = true
        runCatching { persistence.close() }
      }
    }
  }

  // The new timestamp is always strictly after the expected one, even if the device clock lags behind.
  private fun nextTimestamp(clientUpdatedAtEpochMs: Long): Long? {
    // Adding 1 to Long.MAX_VALUE would wrap to Long.MIN_VALUE, so this input is refused.
    if (clientUpdatedAtEpochMs == Long.MAX_VALUE) {
      return null
    }
    // A clock that throws or reports zero or a negative value yields null, which callers report as
    // INVALID_REQUEST.
    val deviceNow = runCatching(nowEpochMs).getOrNull() ?: return null
    if (deviceNow <= 0L) {
      return null
    }
    return maxOf(deviceNow, clientUpdatedAtEpochMs + 1L)
  }

  /**
   * Only Exception is caught, so Errors still propagate. The block runs while the caller holds the
   * lock.
   */
  private fun <T> safely(
    failure: RoomMeetingHistoryFailure,
    block: () -> T,
  ): RoomMeetingHistoryResult<T> =
    try {
      RoomMeetingHistoryResult.Success(block())
    } catch (_: Exception) {
      RoomMeetingHistoryResult.Failed(failure)
    }

  companion object {
    private const val HISTORY_DIRECTORY_NAME = "meeting-history"
    private const val LEGACY_CATALOG_NAME = "catalog-v1.json"

    /**
     * The identity comes from the atomic identity store and the legacy catalog from the no-backup
     * files directory. The database path is checked before Room is opened, and the system clock
     * supplies timestamps.
     */
    fun open(context: Context): RoomMeetingHistoryOpenResult {
      val appContext = context.applicationContext
      return openWith(
        identityLoader = { AtomicLocalIdentityStore(appContext).loadOrCreate() },
        legacySourceLoader = { preflightLegacyCatalog(File(appContext.noBackupFilesDir, HISTORY_DIRECTORY_NAME)) },
        persistenceExists = {
          existingDatabaseIsSafe(appContext.getDatabasePath("meeting-history-v1.db"))
        },
        persistenceFactory = { DaoRoomMeetingHistoryPersistence(MeetingHistoryRoomDatabase.open(appContext)) },
        nowEpochMs = { System.currentTimeMillis() },
      )
    }

    /**
     * Steps run in this order: identity, database existence, optional early open, legacy catalog,
     * open, timestamp, bootstrap. Each failure closes any persistence already opened before
     * returning.
     */
    internal fun openWith(
      identityLoader: () -> LocalIdentitySnapshot?,
      legacySourceLoader: () -> PreparedLegacyCatalog,
      persistenceExists: () -> Boolean = { false },
      persistenceFactory: () -> RoomMeetingHistoryPersistence,
      nowEpochMs: () -> Long,
    ): RoomMeetingHistoryOpenResult {
      val identity = try {
        identityLoader()
      } catch (_: Exception) {
        return RoomMeetingHistoryOpenResult.Failed(RoomMeetingHistoryFailure.IDENTITY_UNAVAILABLE)
      } ?: return RoomMeetingHistoryOpenResult.Failed(RoomMeetingHistoryFailure.IDENTITY_UNAVAILABLE)
      val hadExistingDatabase = try {
        persistenceExists()
      } catch (_: Exception) {
        return RoomMeetingHistoryOpenResult.Failed(RoomMeetingHistoryFailure.DATABASE_UNAVAILABLE)
      }
      var persistence: RoomMeetingHistoryPersistence? = null
      // When a database file exists, it is opened early to ask whether bootstrap already finished
      // for this identity. If it has, the legacy catalog is never read.
      if (hadExistingDatabase) {
        persistence = try {
          persistenceFactory()
        } catch (_: Exception) {
          return RoomMeetingHistoryOpenResult.Failed(RoomMeetingHistoryFailure.DATABASE_UNAVAILABLE)
        }
        val alreadyComplete = try {
          persistence.hasCompletedBootstrap(identity)
        } catch (_: Exception) {
          runCatching { persistence.close() }
          return RoomMeetingHistoryOpenResult.Failed(RoomMeetingHistoryFailure.DATABASE_UNAVAILABLE)
        }
        if (alreadyComplete) {
          return RoomMeetingHistoryOpenResult.Ready(
            repository = RoomMeetingHistoryRepository(identity, persistence, nowEpochMs),
            bootstrapStatus = RoomMeetingHistoryBootstrapStatus.ALREADY_COMPLETE,
          )
        }
      }
      // Reached when there is no database file or bootstrap is incomplete. Any exception from
      // reading the legacy catalog is reported as LEGACY_CATALOG_INVALID.
      val source = try {
        legacySourceLoader()
      } catch (_: Exception) {
        runCatching { persistence?.close() }
        return RoomMeetingHistoryOpenResult.Failed(RoomMeetingHistoryFailure.LEGACY_CATALOG_INVALID)
      }
      // Reuses the persistence opened above if there is one; otherwise it is created here. On this
      // failure path nothing is open yet, so there is nothing to close.
      val runtimePersistence = persistence ?: try {
        persistenceFactory()
      } catch (_: Exception) {
        return RoomMeetingHistoryOpenResult.Failed(RoomMeetingHistoryFailure.DATABASE_UNAVAILABLE)
      }
      val timestamp = try {
        // require throws IllegalArgumentException for a stamp of zero or less, and the catch below
        // turns it into BOOTSTRAP_FAILED.
        nowEpochMs().also { require(it > 0L) }
      } catch (_: Exception) {
        runCatching { runtimePersistence.close() }
        return RoomMeetingHistoryOpenResult.Failed(RoomMeetingHistoryFailure.BOOTSTRAP_FAILED)
      }
      val bootstrapStatus = try {
        // The status returned by ensureBootstrap is passed through unchanged in the Ready result.
        runtimePersistence.ensureBootstrap(identity, source, timestamp)
      } catch (_: Exception) {
        runCatching { runtimePersistence.close() }
        return RoomMeetingHistoryOpenResult.Failed(RoomMeetingHistoryFailure.BOOTSTRAP_FAILED)
      }
      return RoomMeetingHistoryOpenResult.Ready(
        repository = RoomMeetingHistoryRepository(identity, runtimePersistence, nowEpochMs),
        bootstrapStatus = bootstrapStatus,
      )
    }

    /**
     * Directory attributes are read without following links. A missing root raises
     * NoSuchFileException and gives Missing. A root that is a symlink or not a directory fails
     * require, which openWith reports as LEGACY_CATALOG_INVALID.
     */
    private fun preflightLegacyCatalog(directory: File): PreparedLegacyCatalog {
      val directoryPath = directory.toPath()
      val source = File(directory, LEGACY_CATALOG_NAME).toPath()
      return try {
        val directoryAttributes = Files.readAttributes(
          directoryPath,
          BasicFileAttributes::class.java,
          LinkOption.NOFOLLOW_LINKS,
        )
        require(directoryAttributes.isDirectory && !directoryAttributes.isSymbolicLink) {
          "legacy history root must be a direct directory"
        }
        PreparedLegacyCatalog.Present(LegacyMeetingCatalogCodec.decode(source))
      } catch (_: NoSuchFileException) {
        PreparedLegacyCatalog.Missing
      }
    }

    /**
     * Returns false when nothing exists at the path, without following links. A symlink or a
     * non-regular file throws, which openWith reports as DATABASE_UNAVAILABLE.
     */
    private fun existingDatabaseIsSafe(databaseFile: File): Boolean {
      val path = databaseFile.toPath()
      if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
        return false
      }
      val attributes = Files.readAttributes(
        path,
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
      )
      require(attributes.isRegularFile && !attributes.isSymbolicLink) {
        "meeting history database must be a regular non-symlink file"
      }
      return true
    }

    /**
     * Control characters, including tab and newline, become spaces. Runs of spaces then collapse,
     * the result is trimmed, and it is cut to 120 characters. For example, "  Q3\tplan\n review "
     * becomes "Q3 plan review". An empty result returns null, which updateTitle reports as
     * INVALID_REQUEST.
     */
    private fun normalizeTitle(value: String): String? {
      val collapsed = value
        .replace(Regex("[\\u0000-\\u001F]"), " ")
        .replace(Regex("[ \\t]+"), " ")
        .trim()
        .take(120)
      return collapsed.takeIf { it.isNotEmpty() }
    }
  }
}

/*
 * Maps a prepared legacy catalog to its source descriptor: missing when absent, otherwise the
 * decoded schema version and SHA-256.
 */
internal fun PreparedLegacyCatalog.descriptor(): LegacyCatalogSource = when (this) {
    PreparedLegacyCatalog.Missing -> LegacyCatalogSource.missing()
    is PreparedLegacyCatalog.Present ->
        LegacyCatalogSource.present(
            decoded.sourceSchemaVersion,
            decoded.sourceSha256,
        )
}
