/*
 * Shows one saved meeting from this device: its title, state and metadata, the post-meeting result
 * with its evidence, the transcript preview, the audio package, the audio sync choice and the
 * meeting's action items. It loads the record itself through MeetingHistoryStore from the meeting
 * ID it is opened with. Renaming, archiving and confirming go through the store; sharing verifies
 * each artifact first. An action row opens a dialog with its past changes that saves a change
 * through the action ledger. All store calls run on one background worker thread, and each result
 * is applied only if its generation counter still matches, so a newer run or onDestroy drops it.
 */
package ai.ogin.voice.history

import ai.ogin.voice.R
import ai.ogin.voice.actions.MeetingAction
import ai.ogin.voice.actions.MeetingActionChange
import ai.ogin.voice.actions.MeetingActionConflictException
import ai.ogin.voice.actions.MeetingActionEvent
import ai.ogin.voice.actions.MeetingActionPolicy
import ai.ogin.voice.actions.MeetingActionPriority
import ai.ogin.voice.actions.MeetingActionStatus
import ai.ogin.voice.actions.MeetingActionStore
import ai.ogin.voice.capture.HandoffFileProvider
import ai.ogin.voice.finalresults.MobileFinalResult
import ai.ogin.voice.product.AndroidAudioSyncProductBinding
import ai.ogin.voice.product.AndroidMeetingAudioSyncChoice
import ai.ogin.voice.product.AndroidMeetingAudioSyncPreferenceStore
import ai.ogin.voice.product.AndroidMeetingAudioSyncPresenter
import ai.ogin.voice.ui.ProductWindowInsets

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class MeetingDetailActivity : Activity() {
    private lateinit var store: MeetingHistoryStore
    private lateinit var audioSyncPreferences: AndroidMeetingAudioSyncPreferenceStore
    private val audioSyncBinding = AndroidAudioSyncProductBinding()
    private lateinit var warningLabel: TextView
    private lateinit var noticeLabel: TextView
    private lateinit var titleInput: EditText
    private lateinit var finalExpanded: View
    private lateinit var actionsContainer: LinearLayout
    private var meetingId: String? = null
    /** The record shown now, replaced by every load; null until one is found. */
    private var record: MeetingHistoryRecord? = null
    private var load = MeetingHistoryLoad(emptyList(), null, catalogWritable = false)
    /** Set while bind checks the stored choice, so only a tap saves one. */
    private var bindingAudioSync = false
    private val historyWorker = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val operationGeneration = AtomicLong()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting_detail)
        ProductWindowInsets.applyToRoot(findViewById(R.id.meetingDetailRoot))
        store = MeetingHistoryStore(this)
        audioSyncPreferences = AndroidMeetingAudioSyncPreferenceStore(this)
        meetingId = runCatching { intent.getStringExtra(MeetingHistoryActivity.EXTRA_MEETING_ID) }.getOrNull()
        warningLabel = findViewById(R.id.meetingDetailWarning)
        noticeLabel = findViewById(R.id.meetingDetailNotice)
        titleInput = findViewById(R.id.meetingDetailTitleInput)
        finalExpanded = findViewById(R.id.meetingDetailFinalExpanded)
        actionsContainer = findViewById(R.id.meetingDetailActionsContainer)

        findViewById<Button>(R.id.meetingDetailBackButton).setOnClickListener { finish() }
        // The button is disabled while the save runs, so a double tap cannot queue two updates; a
        // successful load enables it again through bind, a failure here.
        onRecordClick(R.id.meetingDetailSaveTitleButton) { current ->
            val updatedTitle = titleInput.text.toString()
            val saveButton = findViewById<Button>(R.id.meetingDetailSaveTitleButton)
            saveButton.isEnabled = false
            mutateAsync({ store.updateTitle(current.sessionId, updatedTitle) }) {
                titleInput.error = "1文字以上のタイトルを入力してください"
                saveButton.isEnabled = true
            }
        }
        onRecordClick(R.id.meetingDetailArchiveButton) { current ->
            mutateAsync({ store.setArchived(current.sessionId, !current.archived) })
        }
        onRecordClick(R.id.meetingDetailExpandFinalButton) { withVerifiedFinalResult(it, ::showFinalResult) }
        onRecordClick(R.id.meetingDetailShareFinalButton) { withVerifiedFinalResult(it, ::shareFinalResult) }
        onRecordClick(R.id.meetingDetailConfirmFinalButton) { withVerifiedFinalResult(it, ::confirmFinalResult) }
        onRecordClick(R.id.meetingDetailShareTranscriptButton, ::shareTranscript)
        onRecordClick(R.id.meetingDetailShareAudioButton, ::shareAudio)
        onRecordClick(R.id.meetingDetailRefreshActionDraftsButton) { current ->
            withVerifiedFinalResult(current) { _, result ->
                actionsAsync(result) { MeetingActionStore(this).refreshAiDrafts(result) }
            }
        }
        onRecordClick(R.id.meetingDetailCreateActionButton) { current ->
            withVerifiedFinalResult(current, ::showCreateActionDialog)
        }
        findViewById<RadioGroup>(R.id.meetingDetailAudioSyncChoices).setOnCheckedChangeListener { _, checkedId ->
            val current = record?.takeUnless { bindingAudioSync } ?: return@setOnCheckedChangeListener
            val choice = if (checkedId == R.id.meetingDetailAudioSyncOnDemand) {
                AndroidMeetingAudioSyncChoice.AUDIO_EXPLICIT_OPT_IN
            } else {
                AndroidMeetingAudioSyncChoice.TEXT_HISTORY_ONLY
            }
            audioSyncPreferences.save(current.meetingId, choice)
            bindAudioSync(current)
        }
    }

    override fun onResume() {
        super.onResume()
        refreshAsync()
    }

    override fun onDestroy() {
        operationGeneration.incrementAndGet()
        historyWorker.shutdownNow()
        store.close()
        super.onDestroy()
    }

    private fun onRecordClick(id: Int, action: (MeetingHistoryRecord) -> Unit) {
        findViewById<Button>(id).setOnClickListener { record?.let(action) }
    }

    private fun refreshAsync() {
        val generation = operationGeneration.incrementAndGet()
        historyWorker.execute {
            val result = runCatching { store.refresh() }
            mainHandler.post {
                if (isFinishing || isDestroyed || generation != operationGeneration.get()) return@post
                result.onSuccess(::applyLoad)
                result.onFailure {
                    showWarning("履歴を確認できませんでした。録音データは変更していません。")
                }
            }
        }
    }

    /**
     * Finds the meeting with the same rules as MeetingHistoryActivity's links: a canonical ID and
     * exactly one record carrying it.
     */
    private fun applyLoad(result: MeetingHistoryLoad) {
        load = result
        val requestedId = meetingId
        if (requestedId == null || !MeetingLocalLink.isCanonicalMeetingId(requestedId)) {
            record = null
            return showWarning("会議リンクの形式が正しくありません。端末内の会議データは変更していません。")
        }
        val found = result.records.singleOrNull { it.meetingId == requestedId }
        record = found
        if (found == null) {
            return showWarning("この会議はこの端末に見つかりません。端末内リンクはクラウドから会議を取得しません。")
        }
        showWarning(result.warning)
        bind(found, MeetingDetailPresenter.describe(found, result.catalogWritable))
    }

    private fun showWarning(message: String?) {
        warningLabel.text = message.orEmpty()
        warningLabel.visibility = if (message == null) View.GONE else View.VISIBLE
        warningLabel.contentDescription = message
    }

    private fun bind(record: MeetingHistoryRecord, presentation: MeetingDetailPresentation) {
        if (titleInput.text.toString() != record.title) titleInput.setText(record.title)
        text(R.id.meetingDetailStatusLabel, presentation.statusLabel)
        text(R.id.meetingDetailMetadata, MeetingHistoryActivity.metadata(record))
        button(R.id.meetingDetailSaveTitleButton, presentation.canSaveTitle)
        button(R.id.meetingDetailArchiveButton, presentation.canArchive).text = presentation.archiveLabel
        text(R.id.meetingDetailFinalStatus, presentation.finalStatusLabel)
        text(R.id.meetingDetailFinalDescription, presentation.finalDescription)
        text(R.id.meetingDetailFinalCounts, presentation.finalCounts).visibility =
            if (presentation.canShowFinal) View.VISIBLE else View.GONE
        button(R.id.meetingDetailExpandFinalButton, presentation.canShowFinal)
        button(R.id.meetingDetailShareFinalButton, presentation.canShareFinal)
        button(R.id.meetingDetailConfirmFinalButton, presentation.canConfirmFinal)
        // An opened result panel is drawn again from the new record, so a confirmation shows at once.
        if (!presentation.canShowFinal) {
            finalExpanded.visibility = View.GONE
        } else if (finalExpanded.visibility == View.VISIBLE) {
            withVerifiedFinalResult(record, ::showFinalResult)
        }
        text(R.id.meetingDetailTranscriptStatus, presentation.transcriptStatus)
        text(R.id.meetingDetailTranscriptPreview, record.transcriptPreview.orEmpty()).visibility =
            if (record.transcriptPreview == null) View.GONE else View.VISIBLE
        button(R.id.meetingDetailShareTranscriptButton, presentation.canShareTranscript)
        text(R.id.meetingDetailAudioStatus, presentation.audioStatus)
        button(R.id.meetingDetailShareAudioButton, presentation.canShareAudio)
        button(R.id.meetingDetailRefreshActionDraftsButton, presentation.canShowFinal)
        button(R.id.meetingDetailCreateActionButton, presentation.canShowFinal)
        bindAudioSync(record)
        showNotice()
    }

    private fun text(id: Int, value: String): TextView = findViewById<TextView>(id).apply { text = value }

    private fun button(id: Int, enabled: Boolean): Button = findViewById<Button>(id).apply { isEnabled = enabled }

    /** The local link note: the link opens this meeting only on the device that saved it. */
    private fun showNotice() {
        val current = record ?: return
        noticeLabel.text = "この端末で開く: ${MeetingLocalLink.create(current.meetingId).toASCIIString()}\n" +
            "クラウド共有URLではありません。この会議を保存した同じ端末でのみ開けます。"
    }

    /**
     * Only a stored original audio artifact counts as an immutable original; without one the
     * presenter falls back to text history and the on-demand choice is disabled.
     */
    private fun bindAudioSync(record: MeetingHistoryRecord) {
        val presentation = AndroidMeetingAudioSyncPresenter.describe(
            selected = audioSyncPreferences.load(record.meetingId),
            immutableOriginalAvailable = record.artifacts.any { it.kind == MeetingArtifactKind.ORIGINAL_AUDIO },
            providerConfigured = audioSyncBinding.providerConfigured,
        )
        findViewById<RadioButton>(R.id.meetingDetailAudioSyncOnDemand).isEnabled = presentation.canSelectOnDemand
        bindingAudioSync = true
        findViewById<RadioGroup>(R.id.meetingDetailAudioSyncChoices).check(
            if (presentation.selected == AndroidMeetingAudioSyncChoice.AUDIO_EXPLICIT_OPT_IN) {
                R.id.meetingDetailAudioSyncOnDemand
            } else {
                R.id.meetingDetailAudioSyncTextOnly
            },
        )
        bindingAudioSync = false
        text(R.id.meetingDetailAudioSyncStatus, presentation.status)
        button(R.id.meetingDetailAudioSyncQueueButton, presentation.canEnqueue).text = presentation.actionLabel
    }

    /**
     * Shares the transcript returned by verifiedMobileTranscript rather than the preview text
     * stored on the record. A null or failed verification shows an error and shares nothing.
     */
    private fun shareTranscript(record: MeetingHistoryRecord) {
        val generation = operationGeneration.incrementAndGet()
        noticeLabel.text = "文字起こしプレビューを検証しています…"
        historyWorker.execute {
            val transcript = runCatching { store.verifiedMobileTranscript(record) }.getOrNull()
            mainHandler.post {
                if (isFinishing || isDestroyed || generation != operationGeneration.get()) return@post
                showNotice()
                if (transcript == null) {
                    showError("文字起こしプレビューを検証できませんでした。原音は変更していません。")
                    return@post
                }
                val shareText = buildString {
                    appendLine("OginAI Voice")
                    appendLine(record.title)
                    // Uses the start time when known and otherwise falls back to the creation
                    // time; metadata and the list rows use the same rule.
                    appendLine(MeetingHistoryActivity.formatDate(record.startedAtEpochMs ?: record.createdAtEpochMs))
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
        noticeLabel.text = "音声ZIPを検証しています…"
        historyWorker.execute {
            val file = runCatching {
                store.verifiedArtifact(record, MeetingArtifactKind.AUDIO_HANDOFF)
            }.getOrNull()
            mainHandler.post {
                if (isFinishing || isDestroyed || generation != operationGeneration.get()) return@post
                showNotice()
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
     * Same pattern as the share paths: verify on the worker, drop stale results, restore the
     * notice, then show either an error or hand the result on.
     */
    private fun withVerifiedFinalResult(
        record: MeetingHistoryRecord,
        then: (MeetingHistoryRecord, MobileFinalResult) -> Unit,
    ) {
        val generation = operationGeneration.incrementAndGet()
        noticeLabel.text = "会議後の処理結果を検証しています…"
        historyWorker.execute {
            val result = runCatching { store.verifiedFinalResult(record) }.getOrNull()
            mainHandler.post {
                if (isFinishing || isDestroyed || generation != operationGeneration.get()) return@post
                showNotice()
                if (result == null) {
                    showError("会議後の処理結果を検証できませんでした。原音と保存済み成果物は変更していません。")
                } else {
                    then(record, result)
                }
            }
        }
    }

    /**
     * The presentation is built before any view changes; if it throws, only an error dialog
     * appears. The meeting's action items are listed against the same verified result.
     */
    internal fun showFinalResult(
        record: MeetingHistoryRecord,
        result: MobileFinalResult,
    ) {
        val presentation = runCatching {
            MeetingResultPresenter.describe(record, result)
        }.getOrNull() ?: return showError(
            "表示する会議後結果の整合性を確認できませんでした。保存済み成果物は変更していません。"
        )
        text(R.id.meetingDetailFinalSummary, evidenceSection("要約", result.summary.map { it.text to it.evidenceSegmentIds }, result))
        text(R.id.meetingDetailFinalMinutes, evidenceSection("決定事項", result.decisions.map { it.text to it.evidenceSegmentIds }, result))
        text(
            R.id.meetingDetailFinalTodos,
            "ToDo\n" + if (result.todos.isEmpty()) "抽出されたToDoはありません。" else result.todoDetails(),
        )
        text(
            R.id.meetingDetailFinalTranscript,
            "【${presentation.statusLabel}】\n${presentation.statusDescription}\n\n" +
                "文字起こし\n発言時刻と本文を対応づけて表示しています。\n" + result.timestampedTranscript(),
        )
        text(R.id.meetingDetailLiveDifference, "会議中表示との差分\n${presentation.liveDifferenceText}")
        finalExpanded.visibility = View.VISIBLE
        actionsAsync(result) { MeetingActionStore(this).load() }
    }

    internal fun shareFinalResult(
        record: MeetingHistoryRecord,
        result: MobileFinalResult,
    ) {
        val shareContent = runCatching {
            MeetingShareFormatter.format(record, result)
        }.getOrNull() ?: return showError(
            "共有する会議後結果の整合性を確認できませんでした。保存済み成果物は変更していません。"
        )
        val resultIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, shareContent.subject)
            putExtra(Intent.EXTRA_TEXT, shareContent.text)
        }
        startActivity(
            Intent.createChooser(resultIntent, "会議後の結果を共有")
        )
    }

    /**
     * Describes the result again and checks canConfirm a second time before asking, rather than
     * relying on the button having been shown. The confirm call goes through mutateAsync, so
     * success reloads the screen and failure shows the default error.
     */
    internal fun confirmFinalResult(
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
     * Runs an action-store call on the worker and lists this meeting's actions from the ledger it
     * returns; a failure shows an error, with a ledger conflict's code, and leaves the list as it
     * was. Tapping a row opens its change dialog.
     */
    private fun actionsAsync(result: MobileFinalResult, work: () -> ai.ogin.voice.actions.MeetingActionLedger) {
        val generation = operationGeneration.incrementAndGet()
        historyWorker.execute {
            val views = runCatching { MeetingActionPolicy.list(work(), result) }
            mainHandler.post {
                if (isFinishing || isDestroyed || generation != operationGeneration.get()) return@post
                views.onFailure { error ->
                    val code = (error as? MeetingActionConflictException)?.message?.let { "（$it）" }.orEmpty()
                    showError("アクションを更新できませんでした$code。会議の記録は変更していません。")
                }
                views.onSuccess { list ->
                    actionsContainer.removeAllViews()
                    if (list.isEmpty()) actionsContainer.addView(actionText("アクションはまだありません。"))
                    list.forEach { view ->
                        val action = view.action
                        actionsContainer.addView(
                            actionText(
                                buildString {
                                    append("・").append(action.title)
                                    append("（").append(action.status.label).append(" / 優先度 ").append(action.priority.label).append("）\n")
                                    append("  担当: ").append(action.owner ?: "未割り当て")
                                    if (action.owner == null) action.suggestedOwnerText?.let { append("（候補: ").append(it).append("）") }
                                    append(" / 期限: ").append(action.dueDate ?: "未設定")
                                    if (action.dueDate == null) action.suggestedDueText?.let { append("（候補: ").append(it).append("）") }
                                    if (view.overdue) append(" ・ 期限超過")
                                    if (view.staleEvidence) append("\n  根拠の発言が変わっています。内容を確認してください。")
                                },
                            ).apply { setOnClickListener { showActionDialog(action, result) } },
                        )
                    }
                }
            }
        }
    }

    private fun actionText(value: String): TextView = TextView(this).apply {
        text = value
        setTextAppearance(R.style.TextAppearance_Ogin_Body)
        setPadding(0, dp(6), 0, dp(6))
    }

    /**
     * A manual action needs a title and one evidence segment of the verified result; owner and
     * due date (YYYY-MM-DD) are optional, and the priority is normal.
     */
    private fun showCreateActionDialog(record: MeetingHistoryRecord, result: MobileFinalResult) {
        val titleField = EditText(this).apply { hint = "アクション"; contentDescription = hint }
        val ownerField = EditText(this).apply { hint = "担当（任意）"; contentDescription = hint }
        val dueField = EditText(this).apply { hint = "期限 YYYY-MM-DD（任意）"; contentDescription = hint }
        val evidenceSpinner = choiceSpinner(
            result.segments.map { "[${MeetingShareFormatter.formatDuration(it.startMs)}] ${it.text.take(40)}" },
            0,
            "根拠の発言",
        )
        val form = dialogForm(titleField, ownerField, dueField, evidenceSpinner)
        android.app.AlertDialog.Builder(this)
            .setTitle("アクションを追加")
            .setView(form)
            .setNegativeButton("戻る", null)
            .setPositiveButton("追加") { _, _ ->
                val segment = result.segments[evidenceSpinner.selectedItemPosition.coerceAtLeast(0)]
                val title = titleField.text.toString()
                val owner = ownerField.text.toString()
                val due = dueField.text.toString()
                actionsAsync(result) {
                    MeetingActionStore(this).createManual(
                        result, title, "", owner, due, MeetingActionPriority.NORMAL, segment.segmentId,
                    )
                }
            }.show()
    }

    /** Reads the action's past changes on the worker, then opens its change dialog. */
    private fun showActionDialog(action: MeetingAction, result: MobileFinalResult) {
        val generation = operationGeneration.incrementAndGet()
        historyWorker.execute {
            val history = runCatching { MeetingActionStore(this).history(action.actionId) }
            mainHandler.post {
                if (isFinishing || isDestroyed || generation != operationGeneration.get()) return@post
                history.onFailure { showError("アクションの変更履歴を確認できませんでした。会議の記録は変更していません。") }
                history.onSuccess { showActionChangeDialog(action, result, it) }
            }
        }
    }

    /**
     * Shows the past changes, newest first, above fields holding the action's values; saving sends
     * them with the reason and the row's record version, and the ledger refuses a change that breaks
     * its rules.
     */
    private fun showActionChangeDialog(action: MeetingAction, result: MobileFinalResult, history: List<MeetingActionEvent>) {
        val historyText = actionText(
            "変更履歴\n" + history.joinToString("\n") { event ->
                "${MeetingHistoryActivity.formatDate(event.occurredAtEpochMs)} v${event.toVersion} ${event.changeReason}"
            },
        )
        val titleField = EditText(this).apply { setText(action.title); hint = "アクション"; contentDescription = hint }
        val ownerField = EditText(this).apply { setText(action.owner.orEmpty()); hint = "担当（任意）"; contentDescription = hint }
        val dueField = EditText(this).apply { setText(action.dueDate.orEmpty()); hint = "期限 YYYY-MM-DD（任意）"; contentDescription = hint }
        val statusSpinner = choiceSpinner(MeetingActionStatus.entries.map { it.label }, action.status.ordinal, "状態")
        val prioritySpinner = choiceSpinner(MeetingActionPriority.entries.map { it.label }, action.priority.ordinal, "優先度")
        val reasonField = EditText(this).apply { hint = "変更理由"; contentDescription = hint }
        val form = dialogForm(historyText, titleField, ownerField, dueField, statusSpinner, prioritySpinner, reasonField)
        android.app.AlertDialog.Builder(this)
            .setTitle("アクションを変更")
            .setView(ScrollView(this).apply { addView(form) })
            .setNegativeButton("戻る", null)
            .setPositiveButton("保存") { _, _ ->
                val change = MeetingActionChange(
                    titleField.text.toString(), action.description, ownerField.text.toString(), dueField.text.toString(),
                    MeetingActionStatus.entries[statusSpinner.selectedItemPosition],
                    MeetingActionPriority.entries[prioritySpinner.selectedItemPosition],
                )
                val reason = reasonField.text.toString()
                actionsAsync(result) {
                    MeetingActionStore(this).update(result, action.actionId, action.recordVersion, change, reason)
                }
            }.show()
    }

    private fun choiceSpinner(labels: List<String>, selected: Int, description: String): Spinner = Spinner(this).apply {
        adapter = ArrayAdapter(this@MeetingDetailActivity, android.R.layout.simple_spinner_dropdown_item, labels)
        setSelection(selected)
        contentDescription = description
    }

    /** The fields of a dialog built in code, one above the other. */
    private fun dialogForm(vararg fields: View): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), dp(8))
        fields.forEach(::addView)
    }

    /**
     * Runs a store mutation on the worker and applies the returned load on the main thread; the
     * default failure handler shows a generic error dialog. A newer operation or onDestroy drops
     * the result, so neither callback runs.
     */
    private fun mutateAsync(
        work: () -> MeetingHistoryLoad,
        onFailure: () -> Unit = {
            showError("履歴を更新できませんでした。録音データは変更していません。")
        },
    ) {
        val generation = operationGeneration.incrementAndGet()
        noticeLabel.text = "履歴を保存しています…"
        historyWorker.execute {
            val result = runCatching(work)
            mainHandler.post {
                if (isFinishing || isDestroyed || generation != operationGeneration.get()) {
                    return@post
                }
                result.onSuccess(::applyLoad)
                if (result.isFailure) {
                    showNotice()
                    onFailure()
                }
            }
        }
    }

    /**
     * Writes one bullet per item, separated by a blank line, each followed by an evidence line
     * that MeetingShareFormatter builds from the segment IDs. An empty list gives a single "none
     * extracted" line instead.
     */
    private fun evidenceSection(
        title: String,
        items: List<Pair<String, List<String>>>,
        result: MobileFinalResult,
    ): String {
        if (items.isEmpty()) return "$title\n抽出された${title} はありません。"
        return "$title\n" + items.joinToString(separator = "\n\n") { (text, evidenceIds) ->
            "・$text\n  根拠: ${MeetingShareFormatter.evidenceText(evidenceIds, result)}"
        }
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

    private fun showError(message: String) {
        android.app.AlertDialog.Builder(this)
            .setTitle("確認できませんでした")
            .setMessage(message)
            .setPositiveButton("閉じる", null)
            .show()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        /** Opens the detail of one meeting; the screen loads the record itself. */
        fun intent(context: Context, meetingId: String): Intent =
            Intent(context, MeetingDetailActivity::class.java)
                .putExtra(MeetingHistoryActivity.EXTRA_MEETING_ID, meetingId)
    }
}
