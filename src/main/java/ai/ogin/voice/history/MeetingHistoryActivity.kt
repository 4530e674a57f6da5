/*
 * Lists this device's saved meetings, filters them by search text and archive state, and opens
 * details, shares verified transcripts, audio and post-meeting results, or changes titles, archive
 * state and confirmation. All store calls run on one background worker thread, and results come
 * back to the main thread through mainHandler. Each result is applied only if its generation
 * counter still matches, so a newer run or onDestroy drops older results. Every store load goes
 * through applyLoad, which refreshes the warning, reruns filter and then opens a meeting requested
 * by intent extra at most once.
 */
package ai.ogin.voice.history

import ai.ogin.voice.R
import ai.ogin.voice.capture.HandoffFileProvider
import ai.ogin.voice.finalresults.FinalResultStatus
import ai.ogin.voice.finalresults.MobileFinalResult
import ai.ogin.voice.sync.SyncConflictsActivity
import ai.ogin.voice.ui.ProductWindowInsets

import android.app.Activity
import android.content.ClipData
import android.content.Intent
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
import android.widget.ScrollView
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

    /**
     * Builds a dialog from record fields alone: an editable title, metadata, final-result or
     * unprocessed status, transcript preview, audio share and archive toggle. Title and archive
     * changes go through mutateAsync, so the list and dialog state update from the returned load.
     */
    private fun showDetails(record: MeetingHistoryRecord) {
        val contentView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }
        val titleInput = EditText(this).apply {
            setText(record.title)
            hint = "会議タイトル"
            maxLines = 2
            contentDescription = "会議タイトル"
            isSelectAllOnFocus = false
        }
        contentView.addView(
            titleInput,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )

        val metadataText = bodyText(metadata(record))
        metadataText.setPadding(0, dp(10), 0, dp(8))
        contentView.addView(metadataText)

        if (record.finalResultStatus != null) {
            contentView.addView(sectionText("会議後の処理結果"))
            // Covers only READY and REVIEW_REQUIRED; the null case is handled in the else branch
            // below.
            val status = when (record.finalResultStatus) {
                FinalResultStatus.READY -> {
                    "内容確認済みです。文字起こしと各項目の根拠を時刻から確認できます。"
                }

                FinalResultStatus.REVIEW_REQUIRED -> {
                    "内容の確認が必要です。確定前に文字起こしと各項目の根拠を確認してください。"
                }
            }
            contentView.addView(supportText(status))
            record.finalSummaryPreview?.let { preview ->
                val previewView = bodyText(preview)
                previewView.setBackgroundResource(R.drawable.transcript_surface_background)
                previewView.setPadding(dp(14), dp(14), dp(14), dp(14))
                contentView.addView(previewView)
            }
            contentView.addView(
                supportText(
                    "決定 ${record.finalDecisionCount}件 ・ ToDo ${record.finalTodoCount}件",
                ),
            )
            contentView.addView(actionButton("結果と根拠を表示") {
                showFinalResultAsync(record)
            })
        } else {
            contentView.addView(sectionText("会議後の結果"))
            contentView.addView(supportText(unprocessedFinalResultMessage(record)))
        }

        if (record.transcriptPreview != null) {
            contentView.addView(sectionText("端末内文字起こしプレビュー"))
            contentView.addView(
                supportText("確定版ではありません。検索・共有時にもこの表示を保持します。"),
            )
            val transcriptView = bodyText(record.transcriptPreview)
            transcriptView.setBackgroundResource(R.drawable.transcript_surface_background)
            transcriptView.setPadding(dp(14), dp(14), dp(14), dp(14))
            contentView.addView(transcriptView)
            contentView.addView(actionButton("文字起こしプレビューを共有") {
                shareTranscript(record)
            })
        } else {
            contentView.addView(supportText("文字起こしプレビューはありません。原音は削除していません。"))
        }

        // Audio sharing is offered only when the record lists an audio handoff artifact; the file
        // itself is verified later in shareAudio.
        if (record.artifacts.any { it.kind == MeetingArtifactKind.AUDIO_HANDOFF }) {
            contentView.addView(actionButton("原音の音声ZIPを共有") { shareAudio(record) })
        }
        // Meetings that are recording, paused, processing or needing recovery cannot be archived,
        // and a read-only catalog disables the button as well.
        val canArchive = record.status !in
            setOf(
                MeetingHistoryStatus.RECORDING,
                MeetingHistoryStatus.PAUSED,
                MeetingHistoryStatus.PROCESSING,
                MeetingHistoryStatus.RECOVERY_NEEDED,
            )
        val archiveButton = actionButton(if (record.archived) "履歴へ戻す" else "アーカイブ") {
            mutateAsync({ store.setArchived(record.sessionId, !record.archived) })
        }
        archiveButton.isEnabled = canArchive && load.catalogWritable
        archiveButton.contentDescription = if (canArchive) {
            archiveButton.text
        } else {
            "録音中または復旧が必要な会議はアーカイブできません"
        }
        contentView.addView(archiveButton)

        val scrollView = ScrollView(this).apply { addView(contentView) }
        val detailDialog = android.app.AlertDialog.Builder(this)
            .setTitle("会議の詳細")
            .setView(scrollView)
            .setNegativeButton("閉じる", null)
            .setPositiveButton("タイトルを保存", null)
            .create()
        // The positive button is wired after show with its own click listener, so a tap does not
        // auto-dismiss the dialog. The dialog closes only when the save succeeds; on failure it
        // stays open with an error on the field and the button enabled again. The button is
        // disabled while the save runs, so a double tap cannot queue two updates.
        detailDialog.setOnShowListener {
            val saveButton = detailDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
            saveButton.isEnabled = load.catalogWritable
            saveButton.setOnClickListener {
                val updatedTitle = titleInput.text.toString()
                detailDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled = false
                mutateAsync({ store.updateTitle(record.sessionId, updatedTitle) }, {
                    detailDialog.dismiss()
                }) {
                    titleInput.error = "1文字以上のタイトルを入力してください"
                    detailDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled = true
                }
            }
        }
        detailDialog.show()
    }

    /**
     * Shares the transcript returned by verifiedMobileTranscript rather than the preview text
     * stored on the record. filter runs first so the progress text in countLabel is replaced by
     * the count again. A null or failed verification shows an error and shares nothing.
     */
    private fun shareTranscript(record: MeetingHistoryRecord) {
        val generation = operationGeneration.incrementAndGet()
        countLabel.text = "文字起こしプレビューを検証しています…"
        historyWorker.execute {
            val transcript = runCatching { store.verifiedMobileTranscript(record) }.getOrNull()
            mainHandler.post {
                if (isFinishing || isDestroyed || generation != operationGeneration.get()) return@post
                filter()
                if (transcript == null) {
                    showError("文字起こしプレビューを検証できませんでした。原音は変更していません。")
                    return@post
                }
                val shareText = buildString {
                    appendLine("OginAI Voice")
                    appendLine(record.title)
                    // Uses the start time when known and otherwise falls back to the creation
                    // time; metadata and the list rows use the same rule.
                    appendLine(formatDate(record.startedAtEpochMs ?: record.createdAtEpochMs))
                    appendLine()
                    appendLine("【端末内文字起こしプレビュー / 確認前の内容です】")
                    append(transcript.text)
                }
                val transcriptIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(
                        Intent.EXTRA_SUBJECT,
                        "${record.title} — 文字起こしプレビュー",
                    )
                    putExtra(Intent.EXTRA_TEXT, shareText)
                }
                startActivity(
                    Intent.createChooser(transcriptIntent, "文字起こしプレビューを共有"),
                )
            }
        }
    }

    /**
     * Shares the zip only after the store has verified the artifact, exposing it through a content
     * URI rather than a file path.
     */
    private fun shareAudio(record: MeetingHistoryRecord) {
        val generation = operationGeneration.incrementAndGet()
        countLabel.text = "音声ZIPを検証しています…"
        historyWorker.execute {
            val file = runCatching {
                store.verifiedArtifact(record, MeetingArtifactKind.AUDIO_HANDOFF)
            }.getOrNull()
            mainHandler.post {
                if (isFinishing || isDestroyed || generation != operationGeneration.get()) return@post
                filter()
                if (file == null) {
                    showError("音声ZIPを検証できませんでした。原音は端末内に保持しています。")
                    return@post
                }
                val uri = HandoffFileProvider.uriFor(this, record.sessionId, file)
                val audioIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/zip"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "OginAI Voice ${record.meetingId}")
                    // Setting the read grant together with clipData lets the permission reach the
                    // app picked in the chooser, not only the chooser itself.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    clipData = ClipData.newRawUri("OginAI Voice audio handoff", uri)
                }
                startActivity(Intent.createChooser(audioIntent, "原音の音声ZIPを共有"))
            }
        }
    }

    /**
     * Same pattern as the share paths: verify on the worker, drop stale results, restore the count
     * label, then show either an error or the result dialog.
     */
    private fun showFinalResultAsync(record: MeetingHistoryRecord) {
        val generation = operationGeneration.incrementAndGet()
        countLabel.text = "会議後の処理結果を検証しています…"
        historyWorker.execute {
            val result = runCatching { store.verifiedFinalResult(record) }.getOrNull()
            mainHandler.post {
                if (isFinishing || isDestroyed || generation != operationGeneration.get()) return@post
                filter()
                if (result == null) {
                    showError("会議後の処理結果を検証できませんでした。原音と保存済み成果物は変更していません。")
                } else {
                    showFinalResultDialog(record, result)
                }
            }
        }
    }

    /**
     * Presentation and share text are both built before any view is made; if either throws or
     * returns null, only an error dialog appears. The confirm button is added only when the
     * presentation allows confirmation.
     */
    private fun showFinalResultDialog(
        record: MeetingHistoryRecord,
        result: MobileFinalResult,
    ) {
        val presentation = runCatching {
            MeetingResultPresenter.describe(record, result)
        }.getOrNull() ?: return showError(
            "表示する会議後結果の整合性を確認できませんでした。保存済み成果物は変更していません。"
        )
        val shareContent = runCatching {
            MeetingShareFormatter.format(record, result)
        }.getOrNull() ?: return showError(
            "共有する会議後結果の整合性を確認できませんでした。保存済み成果物は変更していません。"
        )
        val contentView = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(18))
        }

        val statusText = bodyText(
            "【${presentation.statusLabel}】\n${presentation.statusDescription}"
        ).apply {
            setBackgroundResource(R.drawable.transcript_surface_background)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            contentDescription = "結果の状態。${presentation.statusLabel}。${presentation.statusDescription}"
        }
        contentView.addView(statusText)

        contentView.addView(sectionText("文字起こし"))
        contentView.addView(
            supportText("発言時刻と本文を対応づけて表示しています。")
        )
        contentView.addView(
            bodyText(result.timestampedTranscript()).apply {
                setBackgroundResource(R.drawable.transcript_surface_background)
                setPadding(dp(14), dp(14), dp(14), dp(14))
                setTextIsSelectable(true)
            }
        )
        contentView.addEvidenceSection(
            title = "要約",
            items = result.summary.map { it.text to it.evidenceSegmentIds },
            result = result,
        )
        contentView.addEvidenceSection(
            title = "決定事項",
            items = result.decisions.map { it.text to it.evidenceSegmentIds },
            result = result,
        )
        contentView.addView(sectionText("ToDo"))
        if (result.todos.isEmpty()) {
            contentView.addView(supportText("抽出されたToDoはありません。"))
        } else {
            contentView.addView(
                bodyText(result.todoDetails()).apply {
                    setBackgroundResource(R.drawable.transcript_surface_background)
                    setPadding(dp(14), dp(14), dp(14), dp(14))
                    setTextIsSelectable(true)
                }
            )
        }
        contentView.addView(sectionText("会議中表示との差分"))
        contentView.addView(supportText(presentation.liveDifferenceText))

        contentView.addView(sectionText("この端末で開く"))
        // Shows the local meeting URI in ASCII form as selectable text so it can be copied.
        contentView.addView(
            bodyText(shareContent.localMeetingUri.toASCIIString()).apply {
                setTextIsSelectable(true)
            }
        )
        contentView.addView(
            supportText("クラウド共有URLではありません。この会議を保存した"
                + "同じ端末でのみ開けます。")
        )

        val scrollView = ScrollView(this).apply { addView(contentView) }
        val dialogBuilder = android.app.AlertDialog.Builder(this)
            .setTitle(presentation.title)
            .setView(scrollView)
            .setNegativeButton("閉じる", null)
            .setPositiveButton("テキストと端末内リンクを共有") { _, _ ->
                val resultIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, shareContent.subject)
                    putExtra(Intent.EXTRA_TEXT, shareContent.text)
                }
                startActivity(
                    Intent.createChooser(resultIntent, "会議後の結果を共有")
                )
            }
        if (presentation.canConfirm) {
            dialogBuilder.setNeutralButton("内容を確認して確定") { _, _ ->
                confirmFinalResult(record, result)
            }
        }
        dialogBuilder.show()
    }

    /**
     * Describes the result again and checks canConfirm a second time before asking, rather than
     * relying on the button having been shown. The confirm call goes through mutateAsync, so
     * success reloads the list and failure shows the default error.
     */
    private fun confirmFinalResult(
        record: MeetingHistoryRecord,
        result: MobileFinalResult,
    ) {
        val presentation = runCatching {
            MeetingResultPresenter.describe(record, result)
        }.getOrNull()
        if (presentation?.canConfirm != true) {
            showError("収録全体の結果を確認できないため確定できません。処理完了後にもう一度確認してください。")
            return
        }
        android.app.AlertDialog.Builder(this)
            .setTitle("内容を確定しますか？")
            .setMessage(
                "文字起こし、要約、決定事項、担当・期限付きToDoを確認した" +
                    "場合だけ確定してください。確定後も原音は削除しません。",
            )
            .setNegativeButton("戻る", null)
            .setPositiveButton("確認して確定") { _, _ ->
                mutateAsync({ store.confirmFinalResult(record) })
            }.show()
    }

    /**
     * Writes one bullet per item, separated by a blank line, each followed by an evidence line
     * that MeetingShareFormatter builds from the segment IDs. An empty list gives a single "none
     * extracted" line instead.
     */
    private fun LinearLayout.addEvidenceSection(
        title: String,
        items: List<Pair<String, List<String>>>,
        result: MobileFinalResult,
    ) {
        addView(sectionText(title))
        if (items.isEmpty()) {
            addView(supportText("抽出された${title} はありません。"))
            return
        }
        addView(
            bodyText(
                items.joinToString(separator = "\n\n") { (text, evidenceIds) ->
                    "・$text\n  根拠: ${MeetingShareFormatter.evidenceText(evidenceIds, result)}"
                },
            ).apply {
                setBackgroundResource(R.drawable.transcript_surface_background)
                setPadding(dp(14), dp(14), dp(14), dp(14))
                setTextIsSelectable(true)
            },
        )
    }

    /**
     * One line per segment, in the form "[start–end] text", with times formatted by
     * MeetingShareFormatter.formatDuration.
     */
    private fun MobileFinalResult.timestampedTranscript(): String =
        segments.joinToString(separator = "\n") { segment ->
            "[${MeetingShareFormatter.formatDuration(segment.startMs)}–" +
                "${MeetingShareFormatter.formatDuration(segment.endMs)}] " +
                segment.text
        }

    private fun MobileFinalResult.todoDetails(): String =
        todos.joinToString(separator = "\n\n") { todo ->
            buildString {
                append("・").append(todo.text).append('\n')
                append("  担当: ").append(todo.owner)
                append(" / 期限: ").append(todo.dueDate ?: "未確認").append('\n')
                append("  根拠: ").append(
                    MeetingShareFormatter.evidenceText(todo.evidenceSegmentIds, this@todoDetails),
                )
            }
        }

    /**
     * This when has no else branch, so every status needs its own message for the expression to
     * compile.
     */
    private fun unprocessedFinalResultMessage(record: MeetingHistoryRecord): String =
        when (record.status) {
            MeetingHistoryStatus.RECORDING, MeetingHistoryStatus.PAUSED ->
                "会議後の結果はまだありません。録音を終了すると処理へ進めます。"

            MeetingHistoryStatus.PROCESSING ->
                "会議後の結果は処理中です。完了するまで未処理として表示しています。"

            MeetingHistoryStatus.RECOVERY_NEEDED ->
                "会議後の結果は未処理です。先に録音データの復旧が必要です。"

            MeetingHistoryStatus.ERROR ->
                "会議後の結果は未処理です。録音データを確認してから再処理してください。"

            MeetingHistoryStatus.READY ->
                "会議後の結果はまだありません。録音開始前です。"

            MeetingHistoryStatus.COMPLETE ->
                "会議後の処理結果はまだ作成されていません。原音は保持しています。"
        }

    /**
     * Runs a store mutation on the worker and applies the returned load on the main thread, then
     * calls onSuccess; the default failure handler shows a generic error dialog. A newer operation
     * or onDestroy drops the result, so neither callback runs. For example, a title dialog whose
     * save was superseded stays open with its button disabled.
     */
    private fun mutateAsync(
        work: () -> MeetingHistoryLoad,
        onSuccess: () -> Unit = {},
        onFailure: () -> Unit = {
            showError("履歴を更新できませんでした。録音データは変更していません。")
        },
    ) {
        val generation = operationGeneration.incrementAndGet()
        countLabel.text = "履歴を保存しています…"
        historyWorker.execute {
            val result = runCatching(work)
            mainHandler.post {
                if (isFinishing || isDestroyed || generation != operationGeneration.get()) {
                    return@post
                }
                result.onSuccess {
                    applyLoad(it)
                    onSuccess()
                }
                if (result.isFailure) {
                    onFailure()
                }
            }
        }
    }

    /**
     * Two or three lines: date and duration, then status label with an optional input name, then
     * the meeting ID, with an archived note at the end when archived.
     */
    private fun metadata(record: MeetingHistoryRecord): String = buildString {
        append(formatDate(record.startedAtEpochMs ?: record.createdAtEpochMs))
        append(" ・ ")
        append(formatDuration(record.durationMs))
        append('\n')
        append(record.status.userLabel)
        record.inputName?.let { append(" ・ ").append(it) }
        append("\nMeeting ID: ").append(record.meetingId)
        if (record.archived) append("\nアーカイブ済み（原音は保持）")
    }

    private fun showError(message: String) {
        android.app.AlertDialog.Builder(this)
            .setTitle("確認できませんでした")
            .setMessage(message)
            .setPositiveButton("閉じる", null)
            .show()
    }

    /**
     * Marked as an accessibility heading, so screen readers can move from section to section.
     */
    private fun sectionText(value: String): TextView = TextView(this).apply {
        text = value
        setTextAppearance(R.style.TextAppearance_Ogin_Section)
        setPadding(0, dp(14), 0, dp(6))
        isAccessibilityHeading = true
    }

    private fun bodyText(value: String): TextView = TextView(this).apply {
        text = value
        setTextAppearance(R.style.TextAppearance_Ogin_Body)
    }

    private fun supportText(value: String): TextView = TextView(this).apply {
        text = value
        setTextAppearance(R.style.TextAppearance_Ogin_Support)
        setPadding(0, dp(4), 0, dp(8))
    }

    /**
     * Turns off all-caps so labels show exactly as given, with a minimum height of 52 dp.
     */
    private fun actionButton(label: String, action: () -> Unit): Button = Button(this).apply {
        text = label
        isAllCaps = false
        minHeight = dp(52)
        setOnClickListener { action() }
    }

    /**
     * Creates a fresh formatter on every call, so no instance is shared. It uses the Japanese
     * locale pattern and the device's default time zone.
     */
    private fun formatDate(epochMs: Long): String = SimpleDateFormat(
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
    }
}
