/*
 * Keeps one feed cursor per workspace and stages incoming change batches against it inside Room
 * transactions, so the cursor only moves along a hash-linked chain of batch receipts.
 * initializeCursor seeds the cursor row at position zero, and currentCursor reads it back after
 * checking it. stageCanonicalBatch decodes a canonical JSON batch, checks that it starts at the
 * current cursor, hands its operations to the inbox repository, writes a receipt and advances the
 * cursor. Each receipt stores its before and after cursor digests, the previous batch digest and a
 * position one above its predecessor; the helpers walk these links to spot inconsistent storage
 * and to recognise exact replays.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingHistoryRoomDatabase
import ai.ogin.voice.history.db.MeetingRow
import ai.ogin.voice.sync.MeetingMetadataSyncRevision
import ai.ogin.voice.sync.SyncChangeBatch
import ai.ogin.voice.sync.SyncEntityKind
import ai.ogin.voice.sync.SyncFeedCursor
import android.database.sqlite.SQLiteConstraintException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.Callable

/**
 * Public methods return result objects and never throw; a failure raised inside a transaction as
 * FeedAbort rolls that transaction back and comes out as its failure code.
 */
class AndroidSyncFeedRepository(private val database: MeetingHistoryRoomDatabase) {
    /**
     * The seed row uses the same digest as both the current and the initial cursor digest, with no
     * last batch and position 0. An IllegalArgumentException from building it maps to
     * INVALID_CURSOR, and any other exception maps to STORAGE_FAILED.
     */
    fun initializeCursor(cursor: SyncFeedCursor): SyncFeedCursorInitializeResult = try {
        val row = SyncFeedCursorRow(
            cursor.workspaceId, cursor.wireToken(), cursorDigest(cursor.workspaceId, cursor.wireToken()),
            cursorDigest(cursor.workspaceId, cursor.wireToken()), null, 0L,
        )
        database.runInTransaction(Callable {
            val dao = database.sync()
            // A result other than -1 is taken to mean the row was newly written; -1 means a row
            // for this workspace already exists.
            if (dao.insertFeedCursorIfAbsent(row) != -1L) return@Callable SyncFeedCursorInitializeResult.Success(SyncFeedCursorInitializeOutcome.INITIALIZED)
            // Only an untouched row equal in every field counts as a replay, so once the cursor
            // has advanced past position 0, even re-sending the same initial cursor gives
            // CURSOR_MISMATCH.
            if (matches(dao.getFeedCursor(cursor.workspaceId), row)) {
                return@Callable SyncFeedCursorInitializeResult.Success(SyncFeedCursorInitializeOutcome.EXACT_REPLAY)
            }
            SyncFeedCursorInitializeResult.Failed(SyncFeedRepositoryFailure.CURSOR_MISMATCH)
        })
    } catch (e: IllegalArgumentException) { SyncFeedCursorInitializeResult.Failed(SyncFeedRepositoryFailure.INVALID_CURSOR) }
    catch (e: Exception) { SyncFeedCursorInitializeResult.Failed(SyncFeedRepositoryFailure.STORAGE_FAILED) }

    fun currentCursor(workspaceId: String): SyncFeedCurrentCursorResult {
        // The workspace id is checked against the pattern before any database access.
        if (!MeetingRow.MEETING_ID_PATTERN.matches(workspaceId)) {
            return SyncFeedCurrentCursorResult.Failed(SyncFeedRepositoryFailure.INVALID_AUTHENTICATED_WORKSPACE)
        }
        return try {
            database.runInTransaction(Callable {
                val dao = database.sync()
                val current = dao.getFeedCursor(workspaceId)
                    ?: return@Callable SyncFeedCurrentCursorResult.Failed(SyncFeedRepositoryFailure.CURSOR_UNINITIALIZED)
                // The stored digest must equal one recomputed from the stored token; otherwise the
                // row is treated as corrupt storage.
                if (cursorDigest(workspaceId, current.cursorToken) != current.cursorSha256) {
                    throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
                }
                // Also requires that the head receipt agrees with the cursor before that cursor is
                // returned as current.
                validateCurrentHead(dao, current)
                // Any exception from fromWire falls to the generic catch and becomes
                // STORAGE_FAILED.
                SyncFeedCurrentCursorResult.Success(SyncFeedCursor.fromWire(workspaceId, current.cursorToken))
            })
        } catch (abort: FeedAbort) {
            SyncFeedCurrentCursorResult.Failed(abort.failure)
        } catch (e: Exception) {
            SyncFeedCurrentCursorResult.Failed(SyncFeedRepositoryFailure.STORAGE_FAILED)
        }
    }

    fun stageCanonicalBatch(canonicalJson: String, authenticatedWorkspace: String, receivedAt: Instant): SyncFeedBatchStageResult {
        if (!MeetingRow.MEETING_ID_PATTERN.matches(authenticatedWorkspace)) return failed(SyncFeedRepositoryFailure.INVALID_AUTHENTICATED_WORKSPACE)
        // Decoding, the workspace check and all digests run before the transaction opens, so bad
        // input never touches the database.
        val batch = try { SyncChangeBatch.decodeCanonicalJson(canonicalJson) }
        catch (e: IllegalArgumentException) { return failed(SyncFeedRepositoryFailure.INVALID_BATCH) }
        if (batch.workspaceId != authenticatedWorkspace) return failed(SyncFeedRepositoryFailure.WORKSPACE_MISMATCH)
        // The digest covers the exact JSON text, so only a byte-identical batch can match a stored
        // receipt.
        val batchSha256 = batchDigest(canonicalJson)
        val beforeToken = batch.cursorBefore.wireToken()
        val afterToken = batch.cursorAfter.wireToken()
        val beforeSha256 = cursorDigest(authenticatedWorkspace, beforeToken)
        val afterSha256 = cursorDigest(authenticatedWorkspace, afterToken)
        return try {
            database.runInTransaction(Callable {
                val dao = database.sync()
                val current = dao.getFeedCursor(authenticatedWorkspace)
                    ?: throw FeedAbort(SyncFeedRepositoryFailure.CURSOR_UNINITIALIZED)
                if (cursorDigest(authenticatedWorkspace, current.cursorToken) != current.cursorSha256) {
                    throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
                }
                // Equal before and after digests mark a no-op batch; it gets its own receipt table
                // and never moves the cursor.
                if (beforeSha256 == afterSha256) {
                    if (batch.operations.isNotEmpty() || batch.revisions.isNotEmpty() || batch.hasMore) {
                        throw FeedAbort(SyncFeedRepositoryFailure.INVALID_BATCH)
                    }
                    val noop = SyncFeedNoopReceiptRow(authenticatedWorkspace, batchSha256, beforeSha256)
                    val existingNoop = dao.getFeedNoopReceipt(authenticatedWorkspace, batchSha256)
                    // A stored no-op is accepted as a replay if it is identical and its cursor
                    // still lies somewhere on the chain, even after the cursor has moved on.
                    if (existingNoop != null) {
                        if (existingNoop != noop || !cursorDigestOnChain(dao, current, beforeSha256)) {
                            throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
                        }
                        return@Callable success(SyncFeedBatchStageOutcome.EXACT_REPLAY)
                    }
                    validateCurrentHead(dao, current)
                    // A new no-op must start exactly at the current head.
                    if (current.cursorSha256 != beforeSha256) throw FeedAbort(SyncFeedRepositoryFailure.CURSOR_MISMATCH)
                    if (dao.insertFeedNoopReceipt(noop) == -1L) throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
                    return@Callable success(SyncFeedBatchStageOutcome.STAGED)
                }
                val storedReceipt = dao.getFeedBatchReceipt(authenticatedWorkspace, batchSha256)
                // A replay needs a stored receipt that matches this batch in every field and is
                // reachable by walking back from the current head.
                val replay = storedReceipt != null &&
                    matchesBatch(storedReceipt, authenticatedWorkspace, batchSha256, beforeSha256, afterSha256, batch.operations.size, batch.revisions.size, batch.hasMore) &&
                    validateReceiptChain(dao, current, storedReceipt)
                // With no stored receipt, no chain walk has run yet, so the head is checked here.
                if (storedReceipt == null) validateCurrentHead(dao, current)
                // A batch that is not a replay must start at the current cursor, compared by both
                // raw token and digest.
                if (!replay && (current.cursorToken != beforeToken || current.cursorSha256 != beforeSha256)) {
                    throw FeedAbort(SyncFeedRepositoryFailure.CURSOR_MISMATCH)
                }
                // A new batch may not move the cursor back to the digest it was initialised with.
                if (!replay && afterSha256 == current.initialCursorSha256) throw FeedAbort(SyncFeedRepositoryFailure.CURSOR_MISMATCH)
                // Operations are staged for replays as well, before EXACT_REPLAY is returned; an
                // inbox failure aborts either way.
                stageAll(batch, authenticatedWorkspace, receivedAt)
                if (replay) return@Callable success(SyncFeedBatchStageOutcome.EXACT_REPLAY)
                // Guards the position increment below against Long overflow.
                if (current.localPosition == Long.MAX_VALUE) throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
                // The new receipt links to the previous head. For example, a cursor at position 3
                // with last batch B3 gives a receipt with position 4 and previous B3.
                val receipt = SyncFeedBatchReceiptRow(
                    authenticatedWorkspace, batchSha256, beforeSha256, afterSha256, current.lastBatchSha256,
                    current.localPosition + 1L, batch.operations.size, batch.revisions.size, batch.hasMore,
                )
                val insertedReceipt = dao.insertFeedBatchReceipt(receipt)
                // An insert that returns -1 is tolerated only if the row already stored is exactly
                // this receipt.
                if (insertedReceipt == -1L && dao.getFeedBatchReceipt(authenticatedWorkspace, batchSha256) != receipt) {
                    throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
                }
                // The old and new cursor values are both passed, and exactly one updated row is
                // required. Any other count means the cursor changed in between, so the
                // transaction aborts with CURSOR_MISMATCH.
                if (dao.advanceFeedCursor(
                        authenticatedWorkspace, beforeToken, beforeSha256, current.lastBatchSha256, current.localPosition,
                        afterToken, afterSha256, batchSha256, receipt.localPosition,
                    ) != 1
                ) {
                    throw FeedAbort(SyncFeedRepositoryFailure.CURSOR_MISMATCH)
                }
                success(SyncFeedBatchStageOutcome.STAGED)
            })
        } catch (abort: FeedAbort) { failed(abort.failure) } catch (e: SQLiteConstraintException) { failed(SyncFeedRepositoryFailure.STORAGE_FAILED) } catch (e: Exception) { failed(SyncFeedRepositoryFailure.STORAGE_FAILED) }
    }

    private fun stageAll(batch: SyncChangeBatch, authenticatedWorkspace: String, receivedAt: Instant) {
        // Revisions are looked up by digest; if two share a digest, associateBy keeps the last
        // one.
        val revisions = batch.revisions.associateBy { it.revisionSha256 }
        for (operation in batch.operations) {
            val result = when (operation.entityKind) {
                SyncEntityKind.MEETING_METADATA -> {
                    // A metadata operation must name a revision digest, and that revision must be
                    // carried in the same batch.
                    val content = revisions[operation.entityRevisionSha256 ?: throw FeedAbort(SyncFeedRepositoryFailure.INVALID_BATCH)]
                        ?: throw FeedAbort(SyncFeedRepositoryFailure.INVALID_BATCH)
                    // The revision is rebuilt from its JSON and digest; an
                    // IllegalArgumentException marks the batch invalid.
                    val revision = try { MeetingMetadataSyncRevision.restore(content.contentCanonicalJson, content.revisionSha256) }
                    catch (e: IllegalArgumentException) { throw FeedAbort(SyncFeedRepositoryFailure.INVALID_BATCH) }
                    AndroidSyncInboxRepository(database)
                        .stageMeetingMetadata(operation, revision, authenticatedWorkspace, receivedAt)
                }
                SyncEntityKind.MEETING_TOMBSTONE -> AndroidSyncInboxRepository(database).stage(operation, authenticatedWorkspace, receivedAt)
                else -> throw FeedAbort(SyncFeedRepositoryFailure.INVALID_BATCH)
            }
            // Any inbox result other than Success aborts the whole batch, so operations already
            // staged in this loop roll back with the caller's transaction.
            if (result !is SyncInboxStageResult.Success) throw FeedAbort(SyncFeedRepositoryFailure.INBOX_STAGE_FAILED)
        }
    }

    /**
     * A fixed label and a NUL byte are placed before the JSON, so this digest cannot equal a
     * cursor digest built over the same bytes.
     */
    private fun batchDigest(canonicalJson: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(SYNC_FEED_BATCH_RECEIPT_DOMAIN.toByteArray(StandardCharsets.UTF_8) + canonicalJson.toByteArray(StandardCharsets.UTF_8)).toLowerHex()

    /**
     * The NUL between workspace and token keeps pairs apart: ("ab","c") and ("a","bc") hash
     * different byte strings.
     */
    private fun cursorDigest(workspaceId: String, token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(SYNC_FEED_CURSOR_DIGEST_DOMAIN.toByteArray(StandardCharsets.UTF_8) + workspaceId.toByteArray(StandardCharsets.UTF_8) + byteArrayOf(0) + token.toByteArray(StandardCharsets.UTF_8)).toLowerHex()

    private fun ByteArray.toLowerHex(): String {
        val digits = "0123456789abcdef"
        return StringBuilder(size * 2).also { out ->
            for (byte in this) {
                // Masking drops sign extension. For example, byte -1 becomes 255 and encodes as
                // "ff", while 10 encodes as "0a".
                val value = byte.toInt() and 0xff
                out.append(digits[value ushr 4])
                out.append(digits[value and 0x0f])
            }
        }.toString()
    }

    /**
     * A missing stored row never matches.
     */
    private fun matches(stored: SyncFeedCursorRow?, other: SyncFeedCursorRow): Boolean =
        stored != null && stored.workspaceId == other.workspaceId && stored.cursorToken == other.cursorToken &&
            stored.cursorSha256 == other.cursorSha256 &&
            stored.initialCursorSha256 == other.initialCursorSha256 &&
            stored.lastBatchSha256 == other.lastBatchSha256 &&
            stored.localPosition == other.localPosition

    // Walks the receipt chain back from the current head; true if target is found on it.
    private fun validateReceiptChain(
        dao: SyncRoomDao,
        current: SyncFeedCursorRow,
        target: SyncFeedBatchReceiptRow?,
    ): Boolean {
        // The head is always checked first, even when there is no target.
        validateCurrentHead(dao, current)
        if (target == null) return true
        // Position 0 has no receipts, so no target can be on the chain.
        if (current.localPosition == 0L) return false
        var expectedBatch: String = current.lastBatchSha256
            ?: throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
        var expectedAfter = current.cursorSha256
        var expectedPosition = current.localPosition
        val visited = LinkedHashSet<String>()
        // The walk stops after 4096 receipts; a target deeper than that is reported as not found,
        // so the batch is not treated as a replay.
        repeat(MAX_STALE_REPLAY_CHAIN) {
            // Seeing a batch digest twice means the links form a loop, which is treated as corrupt
            // storage.
            if (!visited.add(expectedBatch)) throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
            val receipt = dao.getFeedBatchReceipt(current.workspaceId, expectedBatch)
                ?: throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
            // Each step back must drop the position by exactly one and end where the later receipt
            // began. For example, a head at 3 must be reached through receipts 3, 2 and 1.
            if (receipt.localPosition != expectedPosition || receipt.cursorAfterSha256 != expectedAfter) {
                throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
            }
            if (receipt.batchSha256 == target.batchSha256) {
                // The same digest with different fields is corrupt storage, not a mismatch.
                if (receipt != target) throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
                return true
            }
            // The receipt at position 1 must have no predecessor and must start from the initial
            // cursor digest.
            if (expectedPosition == 1L) {
                if (receipt.previousBatchSha256 != null || receipt.cursorBeforeSha256 != current.initialCursorSha256) {
                    throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
                }
                return false
            }
            expectedAfter = receipt.cursorBeforeSha256
            expectedBatch = receipt.previousBatchSha256
                ?: throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
            expectedPosition -= 1L
        }
        return false
    }

    private fun validateCurrentHead(dao: SyncRoomDao, current: SyncFeedCursorRow) {
        // No receipt may start from the current cursor digest, since that would mean the cursor
        // lags behind its own receipts.
        if (dao.countFeedReceiptsByBefore(current.workspaceId, current.cursorSha256) != 0) {
            throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
        }
        // At position 0 the row must still be in its freshly seeded shape.
        if (current.localPosition == 0L) {
            if (current.lastBatchSha256 != null || current.cursorSha256 != current.initialCursorSha256) {
                throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
            }
            return
        }
        val head = dao.getFeedBatchReceipt(
            current.workspaceId,
            current.lastBatchSha256 ?: throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED),
        ) ?: throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
        // Otherwise the head receipt must sit at the cursor's position and end at the cursor's
        // digest.
        if (head.localPosition != current.localPosition || head.cursorAfterSha256 != current.cursorSha256) {
            throw FeedAbort(SyncFeedRepositoryFailure.STORAGE_FAILED)
        }
    }

    // True if the cursor digest appears anywhere on the receipt chain ending at the current head.
    private fun cursorDigestOnChain(
        dao: SyncRoomDao,
        current: SyncFeedCursorRow,
        cursorSha256: String,
    ): Boolean {
        validateCurrentHead(dao, current)
        // The initial and current digests match without any walk.
        if (cursorSha256 == current.initialCursorSha256 || cursorSha256 == current.cursorSha256) return true
        var expectedBatch: String? = current.lastBatchSha256 ?: return false
        // Unlike validateReceiptChain, this walk checks no positions and returns false on a
        // missing receipt or the end of the chain rather than aborting; it is also capped at 4096
        // steps.
        repeat(MAX_STALE_REPLAY_CHAIN) {
            val batchSha256 = expectedBatch ?: return false
            val receipt = dao.getFeedBatchReceipt(current.workspaceId, batchSha256) ?: return false
            if (receipt.cursorBeforeSha256 == cursorSha256 || receipt.cursorAfterSha256 == cursorSha256) return true
            expectedBatch = receipt.previousBatchSha256
        }
        return false
    }

    private fun matchesBatch(
        receipt: SyncFeedBatchReceiptRow,
        workspaceId: String,
        batchSha256: String,
        beforeSha256: String,
        afterSha256: String,
        operationCount: Int,
        revisionCount: Int,
        hasMore: Boolean,
    ): Boolean =
        receipt.workspaceId == workspaceId && receipt.batchSha256 == batchSha256 &&
            receipt.cursorBeforeSha256 == beforeSha256 && receipt.cursorAfterSha256 == afterSha256 &&
            receipt.operationCount == operationCount && receipt.revisionCount == revisionCount &&
            receipt.hasMore == hasMore

    private fun success(outcome: SyncFeedBatchStageOutcome) = SyncFeedBatchStageResult.Success(outcome)
    private fun failed(failure: SyncFeedRepositoryFailure) = SyncFeedBatchStageResult.Failed(failure)
    /**
     * Suppression and stack-trace capture are turned off, which keeps this exception cheap to use
     * for control flow.
     */
    private class FeedAbort(val failure: SyncFeedRepositoryFailure) : RuntimeException(null, null, false, false)
}

/*
 * Sets a limit on stale replay chains and NUL-terminated domain strings for receipt and cursor
 * digests.
 */
private const val MAX_STALE_REPLAY_CHAIN = 4096

private const val SYNC_FEED_BATCH_RECEIPT_DOMAIN = "ogin.sync.change_batch_receipt.v1\u0000"

private const val SYNC_FEED_CURSOR_DIGEST_DOMAIN = "ogin.sync.feed_cursor.v1\u0000"
