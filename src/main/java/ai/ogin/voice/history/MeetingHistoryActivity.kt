/*
 * Lists this device's saved meetings, filters them by search text and archive state, and opens
 * a meeting's detail screen (MeetingDetailActivity), where it is shared, renamed, archived and
 * confirmed. All store calls run on one background worker thread, and results come
 * back to the main thread through mainHandler. Each result is applied only if its generation
 * counter still matches, so a newer run or onDestroy drops older results. Every store load goes
 * through applyLoad, which refreshes the warning, reruns filter and then opens a meeting requested
 * by intent extra at most once.
 */
package ai.ogin.voice.history

import ai.ogin.voice.R
import ai.ogin.voice.finalresults.FinalResultStatus
import ai.ogin.voice.sync.SyncConflictsActivity
import ai.ogin.voice.ui.ProductWindowInsets

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class MeetingHistoryActivity : Activity() {
    private lateinit var store: MeetingHistoryStore
    private lateinit var searchInput: EditText
    private lateinit var countLabel: TextView
    private lateinit var warningLabel: TextView
    private lateinit var emptyLabel: TextView
    private lateinit var archiveToggle: Button
    private lateinit var list: ListView
    /**
     * Last catalog snapshot from the store; search, archive-button state and title saving all read
     * it. It starts empty and writable until the first refresh replaces it.
     */
    private var load = MeetingHistoryLoad(emptyList(), null, catalogWritable = true)
    /**
     * Rows shown right now, in adapter order; the item click handler indexes into it by position,
     * so it must change together with the adapter.
     */
    private var visibleRecords: List<MeetingHistoryRecord> = emptyList()
    private var includeArchived = false
    /**
     * Holds the extra only when it passed the canonical-ID check; a present but rejected extra
     * sets invalidMeetingRequest instead.
     */
    private var requestedMeetingId: String? = null
    private var invalidMeetingRequest = false
    /**
     * Set once the requested meeting has been opened or reported as an error, so later refreshes
     * in onResume never reopen it.
     */
    private var meetingRequestHandled = false
    /**
     * One thread, so store calls run one at a time in submission order and never overlap.
     */
    private val historyWorker = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    // Each background operation or search bumps its counter; results from older runs are dropped.
    private val operationGeneration = AtomicLong()
    private val searchGeneration = AtomicLong()

    /**
     * Reads the meeting extra, binds the views and wires listeners; no data is loaded here,
     * because onResume starts the refresh. Any exception while reading the extra counts as a null
     * value. Example: an extra that is present but not canonical gives invalidMeetingRequest =
     * true and requestedMeetingId = null, while an absent extra leaves both unset.
     */
    @Suppress("MagicNumber")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        ProductWindowInsets.applyToRoot(findViewById(R.id.historyRoot))

        store = MeetingHistoryStore(this)
        val extraMeetingId = runCatching {
            intent.getStringExtra(EXTRA_MEETING_ID)
        }.getOrNull()
        invalidMeetingRequest = intent.hasExtra(EXTRA_MEETING_ID) &&
            (extraMeetingId == null || !MeetingLocalLink.isCanonicalMeetingId(extraMeetingId))
        requestedMeetingId = extraMeetingId?.takeIf { MeetingLocalLink.isCanonicalMeetingId(it) }
        searchInput = findViewById(R.id.historySearchInput)
        countLabel = findViewById(R.id.historyCountLabel)
        warningLabel = findViewById(R.id.historyWarning)
        emptyLabel = findViewById(R.id.historyEmptyLabel)
        archiveToggle = findViewById(R.id.historyArchiveToggle)
        list = findViewById(R.id.historyList)

        findViewById<Button>(R.id.historyBackButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.historySyncConflictsButton).setOnClickListener {
            startActivity(SyncConflictsActivity.intent(this))
        }
        // Flipping the archive flag reruns filter with the current query, and the button label
        // always names the view the next tap switches to.
        archiveToggle.setOnClickListener {
            includeArchived = !includeArchived
            archiveToggle.text = if (includeArchived) "通常の履歴" else "アーカイブ"
            archiveToggle.contentDescription = if (includeArchived) {
                "アーカイブを含めず通常の履歴だけを表示"
            } else {
                "アーカイブ済みの会議も表示"
            }
            filter()
        }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                // Every keystroke calls filter; the debounce and the search counter inside it stop
                // earlier keystrokes from doing redundant work.
                filter()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Positions index visibleRecords, which applyFilteredRecords swaps together with the
        // adapter, so a position always matches the row that was tapped.
        list.setOnItemClickListener { _, _, position, _ ->
            openDetails(visibleRecords[position])
        }
    }

    /**
     * Reloads on every return to the screen, for example after the detail or sync-conflict screen,
     * so edits made there show up.
     */
    override fun onResume() {
        super.onResume()
        refreshAsync()
    }

    /**
     * Bumping both counters before shutdown makes any result already posted to the main thread
     * return early. shutdownNow interrupts the worker before the store is closed.
     */
    override fun onDestroy() {
        operationGeneration.incrementAndGet()
        searchGeneration.incrementAndGet()
        historyWorker.shutdownNow()
        store.close()
        super.onDestroy()
    }

    /**
     * Disables the list while loading and takes a new operation generation, which also cancels the
     * UI effects of any pending share, mutation or result lookup. On failure the previous load
     * stays in place: a warning is shown, the old records are filtered again, and a pending
     * meeting link is reported as failed.
     */
    private fun refreshAsync() {
        countLabel.text = "履歴を確認しています…"
        list.isEnabled = false
        val generation = operationGeneration.incrementAndGet()
        historyWorker.execute {
            val result = runCatching { store.refresh() }
            mainHandler.post {
                if (isFinishing || isDestroyed || generation != operationGeneration.get()) {
                    return@post
                }
                list.isEnabled = true
                result.onSuccess(::applyLoad)
                result.onFailure {
                    warningLabel.text = "履歴を確認できませんでした。録音データは変更していません。"
                    warningLabel.visibility = View.VISIBLE
                    warningLabel.contentDescription = warningLabel.text
                    filter()
                    failRequestedMeetingLookup()
                }
            }
        }
    }

    /**
     * Order matters: filter runs before openRequestedMeeting, so the list is already current
     * behind the detail screen that may open on top of it.
     */
    private fun applyLoad(result: MeetingHistoryLoad) {
        load = result
        warningLabel.text = load.warning.orEmpty()
        warningLabel.visibility = if (load.warning == null) View.GONE else View.VISIBLE
        warningLabel.contentDescription = load.warning
        filter()
        openRequestedMeeting(result.records)
    }

    /**
     * Runs at most once per activity, and only when a link was supplied. Lookup uses singleOrNull,
     * so both zero matches and two records sharing one meetingId count as not found. Example: ID
     * "m1" matching two records shows the not-found error instead of opening either one.
     */
    private fun openRequestedMeeting(records: List<MeetingHistoryRecord>) {
        if (meetingRequestHandled || (!invalidMeetingRequest && requestedMeetingId == null)) return
        meetingRequestHandled = true
        if (invalidMeetingRequest) {
            showError("会議リンクの形式が正しくありません。端末内の会議データは変更していません。")
            return
        }
        val requestedId = requireNotNull(requestedMeetingId)
        val requestedRecord = records.singleOrNull { it.meetingId == requestedId }
        if (requestedRecord == null) {
            showError("この会議はこの端末に見つかりません。端末内リンクはクラウドから会議を取得しません。")
            return
        }
        openDetails(requestedRecord)
    }

    /**
     * The detail screen gets only the meeting ID and loads the record itself.
     */
    private fun openDetails(record: MeetingHistoryRecord) {
        val openIntent = MeetingDetailActivity.intent(this, record.meetingId)
        startActivity(openIntent)
    }

    /**
     * Failure counterpart of openRequestedMeeting, with the same guard and one-shot flag, used
     * when the store could not be read at all.
     */
    private fun failRequestedMeetingLookup() {
        if (meetingRequestHandled || (!invalidMeetingRequest && requestedMeetingId == null)) return
        meetingRequestHandled = true
        showError("リンク先の会議を安全に確認できませんでした。端末内の会議データは変更していません。")
    }

    /**
     * A blank query filters in memory at once. A non-blank query waits SEARCH_DEBOUNCE_MS and then
     * searches on the worker. Each call takes a new search generation, which also cancels a
     * pending non-blank search. Example: typing "a" then "ab" within 180 ms takes generations 1
     * and 2, so the delayed callback for 1 sees a mismatch and returns without searching.
     */
    private fun filter() {
        val query = searchInput.text?.toString().orEmpty()
        val generation = searchGeneration.incrementAndGet()
        if (query.isBlank()) {
            applyFilteredRecords(MeetingHistoryIndex.search(load.records, query, includeArchived), query)
            return
        }
        countLabel.text = "検索しています…"
        // Debounced search on the worker; falls back to the in-memory index if the store search fails.
        mainHandler.postDelayed({
            if (generation != searchGeneration.get() || isFinishing || isDestroyed) return@postDelayed
            // Records and the archive flag are snapshotted on the main thread, so the worker never
            // reads fields the UI thread may change meanwhile.
            val records = load.records
            val includeArchivedSnapshot = includeArchived
            historyWorker.execute {
                val filtered = runCatching {
                    store.search(records, query, includeArchivedSnapshot)
                }.getOrElse {
                    MeetingHistoryIndex.search(records, query, includeArchivedSnapshot)
                }
                mainHandler.post {
                    // The generation is checked again after the worker finishes, because a newer
                    // keystroke may have arrived while the search ran.
                    if (generation == searchGeneration.get() && !isFinishing && !isDestroyed) {
                        applyFilteredRecords(filtered, query)
                    }
                }
            }
        }, SEARCH_DEBOUNCE_MS)
    }

    /**
     * Builds a new adapter for every result and shows either the list or the empty label, never
     * both. The no-match text is used only for a non-blank query; otherwise the count reads "n件",
     * with an archive suffix when archived meetings are included.
     */
    private fun applyFilteredRecords(records: List<MeetingHistoryRecord>, query: String) {
        visibleRecords = records
        list.adapter = HistoryAdapter(visibleRecords)
        emptyLabel.visibility = if (visibleRecords.isEmpty()) View.VISIBLE else View.GONE
        list.visibility = if (visibleRecords.isEmpty()) View.GONE else View.VISIBLE
        countLabel.text = when {
            visibleRecords.isEmpty() && query.isNotBlank() -> "一致する会議はありません"
            includeArchived -> "${visibleRecords.size}件（アーカイブを含む）"
            else -> "${visibleRecords.size}件"
        }
    }

    private fun showError(message: String) {
        android.app.AlertDialog.Builder(this)
            .setTitle("確認できませんでした")
            .setMessage(message)
            .setPositiveButton("閉じる", null)
            .show()
    }

    /**
     * Truncates toward zero. Example: at density 2.75, dp(20) is 55 px and dp(15) is 41 px (41.25
     * truncated).
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Draws its own two-line rows instead of the simple_list_item_1 layout passed to the base
     * class. A recycled row is reused only if it is a LinearLayout; otherwise a new one is built
     * with the text1 and text2 IDs that the lookups below depend on.
     */
    private inner class HistoryAdapter(records: List<MeetingHistoryRecord>) : ArrayAdapter<MeetingHistoryRecord>(
        this@MeetingHistoryActivity,
        android.R.layout.simple_list_item_1,
        records,
    ) {
        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup,
        ): View {
            val record = getItem(position)!!
            val row = convertView as? LinearLayout
                ?: LinearLayout(this@MeetingHistoryActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(18), dp(15), dp(18), dp(15))
                    setBackgroundResource(R.drawable.compact_glass_background)
                    minimumHeight = dp(96)
                    isFocusable = false
                    addView(
                        TextView(this@MeetingHistoryActivity).apply {
                            id = android.R.id.text1
                            setTextAppearance(R.style.TextAppearance_Ogin_Section)
                            typeface = Typeface.create("sans", Typeface.BOLD)
                        },
                    )
                    addView(
                        TextView(this@MeetingHistoryActivity).apply {
                            id = android.R.id.text2
                            setTextAppearance(R.style.TextAppearance_Ogin_Support)
                            setPadding(0, dp(5), 0, 0)
                        },
                    )
                }
            row.findViewById<TextView>(android.R.id.text1).text = record.title
            // The second line holds date, duration and status, then a preview note when present,
            // then the post-meeting state. A non-null final status reads either confirmed or needs
            // review; a null status reads either processing or unprocessed, depending on the
            // meeting status. Example: a complete meeting without a final result ends with "会議後結果:
            // 未処理".
            row.findViewById<TextView>(android.R.id.text2).text = buildString {
                append(formatDate(record.startedAtEpochMs ?: record.createdAtEpochMs))
                append(" ・ ").append(formatDuration(record.durationMs))
                append(" ・ ").append(record.status.userLabel)
                if (record.transcriptPreview != null) append("\n文字起こしプレビューあり")
                if (record.finalResultStatus != null) {
                    append("\n会議後結果: ")
                    append(
                        if (record.finalResultStatus == FinalResultStatus.READY) {
                            "内容確認済み"
                        } else {
                            "確認が必要"
                        },
                    )
                } else {
                    append("\n会議後結果: ")
                    append(
                        if (record.status == MeetingHistoryStatus.PROCESSING) "処理中" else "未処理",
                    )
                }
                if (record.archived) append(" ・ アーカイブ済み")
            }
            // The content description is built from the title and the finished second line, so
            // screen readers hear the same details plus an open hint.
            row.contentDescription = buildString {
                append(record.title).append("。")
                append(row.findViewById<TextView>(android.R.id.text2).text)
                append("。詳細を開く")
            }
            return row
        }
    }

    companion object {
        private const val SEARCH_DEBOUNCE_MS = 180L
        /**
         * Public, so other screens and links can build an intent that opens a specific meeting
         * once the history has loaded.
         */
        const val EXTRA_MEETING_ID = "ai.ogin.voice.extra.MEETING_ID"

        /**
         * Two or three lines: date and duration, then status label with an optional input name,
         * then the meeting ID, with an archived note at the end when archived.
         */
        internal fun metadata(record: MeetingHistoryRecord): String = buildString {
            append(formatDate(record.startedAtEpochMs ?: record.createdAtEpochMs))
            append(" ・ ")
            append(formatDuration(record.durationMs))
            append('\n')
            append(record.status.userLabel)
            record.inputName?.let { append(" ・ ").append(it) }
            append("\nMeeting ID: ").append(record.meetingId)
            if (record.archived) append("\nアーカイブ済み（原音は保持）")
        }

        /**
         * Creates a fresh formatter on every call, so no instance is shared. It uses the Japanese
         * locale pattern and the device's default time zone.
         */
        internal fun formatDate(epochMs: Long): String = SimpleDateFormat(
            "yyyy年M月d日 H:mm",
            Locale.JAPAN,
        ).format(Date(epochMs))

        /**
         * Truncates to whole seconds and adds an hours field only when it is nonzero. Example:
         * 3_725_000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so "1:02:05"; 65_000 ms gives
         * "1:05".
         */
        private fun formatDuration(ms: Long): String {
            val totalSeconds = ms / 1_000
            val hours = totalSeconds / 3_600
            val minutes = (totalSeconds % 3_600) / 60
            val seconds = totalSeconds % 60
            return if (hours > 0) {
                String.format("%d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format("%d:%02d", minutes, seconds)
            }
        }
    }
}
