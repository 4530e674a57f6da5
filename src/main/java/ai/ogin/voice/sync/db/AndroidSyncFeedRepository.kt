/*
 * Sets a limit on stale replay chains and NUL-terminated domain strings for receipt and cursor
 * digests.
 */
package ai.ogin.voice.sync.db

private const val MAX_STALE_REPLAY_CHAIN = 4096

private const val SYNC_FEED_BATCH_RECEIPT_DOMAIN = "ogin.sync.change_batch_receipt.v1\u0000"

private const val SYNC_FEED_CURSOR_DIGEST_DOMAIN = "ogin.sync.feed_cursor.v1\u0000"
