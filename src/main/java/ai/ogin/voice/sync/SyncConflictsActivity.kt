/*
 * Lists the sync conflicts stored on this device, a page at a time, and resolves one by keeping
 * this device's side, using the incoming side, or entering a title and archive state by hand. Each
 * row is described by SyncConflictPresenter; the raw row is kept because resolving names its
 * revision hashes. Repository calls run on one background worker thread, and results are applied
 * only if their generation counter still matches.
 */
package ai.ogin.voice.sync

import ai.ogin.voice.R
import ai.ogin.voice.sync.db.AndroidSyncConflictRepository
import ai.ogin.voice.sync.db.SyncConflictCursor
import ai.ogin.voice.sync.db.SyncConflictPageResult
import ai.ogin.voice.sync.db.SyncConflictProjectionRow
import ai.ogin.voice.sync.db.SyncConflictRepositoryFailure
import ai.ogin.voice.sync.db.SyncConflictResolutionChoice
import ai.ogin.voice.sync.db.SyncConflictResolutionRequest
import ai.ogin.voice.sync.db.SyncConflictResolutionResult
import ai.ogin.voice.ui.ProductWindowInsets

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class SyncConflictsActivity : Activity() {
    /**
     * Created lazily by openRepository and closed in onDestroy, both only inside tasks on worker.
     * That single thread is therefore the only one that touches it.
     */
    private var repository: AndroidSyncConflictRepository? = null
    private lateinit var countLabel: TextView
    private lateinit var emptyLabel: TextView
    private lateinit var warningLabel: TextView
    private lateinit var list: LinearLayout
    private lateinit var loadMoreButton: Button
    /**
     * Holds the rows from every page loaded since the last first-page reload, in page order;
     * render rebuilds the list from it.
     */
    private val rows = mutableListOf<SyncConflictProjectionRow>()
    /**
     * Becomes null once the last page has arrived; render then hides the load-more button and
     * drops the 以上 suffix from the count.
     */
    private var nextCursor: SyncConflictCursor? = null
    /**
     * One thread runs list, resolve and close calls in the order they were queued, so close always
     * follows any call already submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each load, resolve and onDestroy takes a new value, and a posted result applies only if its
     * captured value is still current. For example, load more runs as 3 and then a resolve takes
     * 4; page 3's result is dropped, and the list shows only the reload that follows the resolve.
     */
    private val generation = AtomicLong()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_conflicts)
        ProductWindowInsets.applyToRoot(findViewById(R.id.syncConflictsRoot))
        countLabel = findViewById(R.id.syncConflictsCount)
        emptyLabel = findViewById(R.id.syncConflictsEmpty)
        warningLabel = findViewById(R.id.syncConflictsWarning)
        list = findViewById(R.id.syncConflictsList)
        loadMoreButton = findViewById(R.id.syncConflictsLoadMore)
        findViewById<Button>(R.id.syncConflictsBack).setOnClickListener { finish() }
        // Does nothing when no cursor is left. The button is disabled during a load and re-enabled
        // by render.
        loadMoreButton.setOnClickListener { nextCursor?.let { loadPage(it) } }
        loadPage(null)
    }

    override fun onDestroy() {
        // Bumping the generation makes every result already posted or still running fail its
        // check, so no view is touched after destruction.
        generation.incrementAndGet()
        // Closing runs on the worker after any call in flight, which the repository needs.
        worker.execute { runCatching { repository?.close() } }
        // shutdown still lets the close queued just above run before the thread ends.
        worker.shutdown()
        super.onDestroy()
    }

    /** The repository opens its database on the worker, the first time it is needed. */
    private fun openRepository(): AndroidSyncConflictRepository =
        repository ?: AndroidSyncConflictRepository(applicationContext).also { repository = it }

    /**
     * A null cursor reloads from the first page and replaces the rows shown. A loaded page shows
     * [warning], so a failed resolve keeps its reason on screen after the reload.
     */
    private fun loadPage(cursor: SyncConflictCursor?, warning: String? = null) {
        val current = generation.incrementAndGet()
        countLabel.text = "同期の競合を確認しています…"
        loadMoreButton.isEnabled = false
        worker.execute {
            // Any exception, whether from opening the database or from listing, is reported as
            // STORAGE_UNAVAILABLE rather than escaping the worker thread.
            val result = runCatching { openRepository().list(cursor) }
                .getOrElse { SyncConflictPageResult.Failed(SyncConflictRepositoryFailure.STORAGE_UNAVAILABLE) }
            mainHandler.post {
                // isFinishing and isDestroyed cover results that arrive while the activity closes;
                // the generation check drops results superseded by a newer load or resolve.
                if (isFinishing || isDestroyed || current != generation.get()) return@post
                when (result) {
                    is SyncConflictPageResult.Success -> {
                        // A null cursor means a first-page reload, so earlier rows are replaced;
                        // otherwise the page is appended to what is shown.
                        if (cursor == null) rows.clear()
                        rows += result.page.items
                        nextCursor = result.page.nextCursor
                        // Shows the warning passed in, or hides the label when it is null, so a
                        // successful plain load clears an old failure message.
                        showWarning(warning)
                    }
                    is SyncConflictPageResult.Failed -> showWarning(failureMessage(result.reason))
                }
                // Render runs after a failure too, so the list keeps its previous rows and the
                // load-more button is enabled again for a retry.
                render()
            }
        }
    }

    private fun render() {
        list.removeAllViews()
        rows.forEach { row -> list.addView(rowView(row)) }
        // With 20 rows and a cursor left, the label shows 20件以上, marking the count as a lower
        // bound; with no cursor it shows 20件.
        countLabel.text = if (nextCursor == null) "${rows.size}件" else "${rows.size}件以上"
        emptyLabel.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        loadMoreButton.visibility = if (nextCursor == null) View.GONE else View.VISIBLE
        loadMoreButton.isEnabled = true
    }

    private fun rowView(row: SyncConflictProjectionRow): View {
        // The presenter's flags decide which choices are enabled. Use-incoming has its own flag,
        // while keep-local and manual share canResolve.
        val presentation = SyncConflictPresenter.describe(row)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setBackgroundResource(R.drawable.compact_glass_background)
            addView(label(presentation.headline, R.style.TextAppearance_Ogin_Section))
            addView(label("${presentation.reasonLabel} ・ ${presentation.recordedAtLabel}", R.style.TextAppearance_Ogin_Support))
            addView(label("この端末: ${presentation.localLabel}", R.style.TextAppearance_Ogin_Body))
            addView(label("受信: ${presentation.incomingLabel}", R.style.TextAppearance_Ogin_Body))
            addView(label(presentation.guidance, R.style.TextAppearance_Ogin_Support))
            addView(choiceButton("端末側を残す", presentation.canResolve) {
                resolve(row, SyncConflictResolutionChoice.KEEP_LOCAL)
            })
            addView(choiceButton("受信側を採用", presentation.canUseIncoming) {
                resolve(row, SyncConflictResolutionChoice.USE_INCOMING)
            })
            addView(choiceButton("手入力", presentation.canResolve) { showManualDialog(row) })
        }
    }

    /** The title field starts from this device's title; the archive box from its archive state. */
    private fun showManualDialog(row: SyncConflictProjectionRow) {
        val titleInput = EditText(this).apply {
            // Falls back to the incoming title, and the box below to the incoming archive state,
            // when this device has no value.
            setText(row.localTitle ?: row.incomingTitle)
            hint = "会議タイトル"
            contentDescription = "会議タイトル"
        }
        val archivedBox = CheckBox(this).apply {
            text = "アーカイブ"
            isChecked = row.localArchived ?: row.incomingArchived
        }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
            addView(titleInput)
            addView(archivedBox)
        }
        // Both buttons get null listeners here. The positive one is replaced in the show listener,
        // because the button exists only once the dialog is shown.
        val dialog = AlertDialog.Builder(this)
            .setTitle("手入力で解決")
            .setView(form)
            .setNegativeButton("戻る", null)
            .setPositiveButton("この内容で同期", null)
            .create()
        // The positive button keeps the dialog open while the title is invalid.
        dialog.setOnShowListener {
            // A listener set directly on the button replaces the dialog's default handling, which
            // would dismiss on every click. Dismiss is therefore called explicitly below, once the
            // title passes.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val title = titleInput.text.toString()
                // Any exception from requireValidSharedTitle counts as invalid; the dialog then
                // stays open with an error on the field.
                if (runCatching { requireValidSharedTitle(title) }.isFailure) {
                    titleInput.error = "1〜120文字のタイトルを入力してください"
                    return@setOnClickListener
                }
                dialog.dismiss()
                resolve(row, SyncConflictResolutionChoice.MANUAL, title, archivedBox.isChecked)
            }
        }
        dialog.show()
    }

    /** After any answer the first page is read again, since the resolved row leaves the list. */
    private fun resolve(
        row: SyncConflictProjectionRow,
        choice: SyncConflictResolutionChoice,
        manualTitle: String? = null,
        manualArchived: Boolean? = null,
    ) {
        // A row without a local revision hash cannot be resolved, and the click does nothing, not
        // even a status change.
        val localRevisionSha256 = row.localRevisionSha256 ?: return
        // A new generation discards any page load still in flight; the reload posted after the
        // answer takes its own.
        val current = generation.incrementAndGet()
        countLabel.text = "競合を解決しています…"
        worker.execute {
            val result = runCatching {
                openRepository().resolve(
                    SyncConflictResolutionRequest(
                        row.operationId,
                        row.incomingRevisionSha256,
                        localRevisionSha256,
                        choice,
                        manualTitle,
                        manualArchived,
                    ),
                )
            }.getOrElse { SyncConflictResolutionResult.Failed(SyncConflictRepositoryFailure.STORAGE_UNAVAILABLE) }
            mainHandler.post {
                if (isFinishing || isDestroyed || current != generation.get()) return@post
                // Success passes no warning, hiding any earlier one. A Failed result passes its
                // message, so it stays visible above the reloaded first page.
                loadPage(null, (result as? SyncConflictResolutionResult.Failed)?.let { failureMessage(it.reason) })
            }
        }
    }

    private fun showWarning(message: String?) {
        warningLabel.text = message.orEmpty()
        warningLabel.visibility = if (message == null) View.GONE else View.VISIBLE
    }

    private fun failureMessage(reason: SyncConflictRepositoryFailure): String = when (reason) {
        SyncConflictRepositoryFailure.INVALID_REQUEST -> "選んだ内容では解決できません。入力を確認してください。"
        SyncConflictRepositoryFailure.CONFLICT_NOT_FOUND -> "この競合は見つかりません。一覧を更新しました。"
        SyncConflictRepositoryFailure.CONFLICT_CHANGED -> "競合の内容が変わりました。最新の内容を確認してください。"
        SyncConflictRepositoryFailure.LOCAL_MEETING_UNAVAILABLE -> "この端末に対応する会議がないため解決できません。"
        SyncConflictRepositoryFailure.ACTIVE_MEETING_ARCHIVE_FORBIDDEN ->
            "録音中の会議のアーカイブ状態は変更できません。録音はそのまま続きます。"
        SyncConflictRepositoryFailure.STORAGE_UNAVAILABLE -> "同期データを読み書きできませんでした。会議の記録は変更していません。"
    }

    private fun label(value: String, style: Int): TextView = TextView(this).apply {
        text = value
        setTextAppearance(style)
        setPadding(0, dp(2), 0, dp(2))
    }

    private fun choiceButton(label: String, enabled: Boolean, action: () -> Unit): Button = Button(this).apply {
        text = label
        isAllCaps = false
        isEnabled = enabled
        setOnClickListener { action() }
    }

    /**
     * Truncates toward zero: 16 at density 2.625 gives 42 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        fun intent(context: Context): Intent = Intent(context, SyncConflictsActivity::class.java)
    }
}
