/*
 * Shows the on-device dictionary as a searchable list and lets the user add, edit and delete
 * entries through dialogs. DictionaryStore supplies the full list into `entries`. Every change to
 * that list or to the search text goes through `filter`, which asks DictionaryActivityModel for
 * the visible subset and label texts and then rebuilds the list adapter. Save and delete hand back
 * the store's full updated list, which replaces `entries` before `filter` runs again. List
 * positions always refer to `visibleEntries`, so those two must stay in step.
 */
package ai.ogin.voice.dictionary

import ai.ogin.voice.R
import ai.ogin.voice.ui.ProductWindowInsets
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import kotlin.collections.emptyList

class DictionaryActivity : Activity() {
    private lateinit var store: DictionaryStore
    private lateinit var searchInput: EditText
    private lateinit var countLabel: TextView
    private lateinit var errorLabel: TextView
    private lateinit var emptyLabel: TextView
    private lateinit var listView: ListView

    /**
     * `entries` is the full list from the store; `visibleEntries` is the filtered subset the
     * adapter shows, and `filter` replaces both together.
     */
    private var entries: List<DictionaryEntry> = emptyList()
    private var visibleEntries: List<DictionaryEntry> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dictionary)
        ProductWindowInsets.applyToRoot(findViewById(R.id.dictionaryRoot))
        store = DictionaryStore(this)

        searchInput = findViewById(R.id.dictionarySearchInput)
        countLabel = findViewById(R.id.dictionaryCountLabel)
        errorLabel = findViewById(R.id.dictionaryErrorLabel)
        emptyLabel = findViewById(R.id.dictionaryEmptyLabel)
        listView = findViewById(R.id.dictionaryList)

        findViewById<Button>(R.id.dictionaryBackButton).setOnClickListener { finish() }
        findViewById<Button>(R.id.dictionaryAddButton).setOnClickListener { showEditor(null) }
        // The position comes from an adapter built over `visibleEntries`, so it must index that
        // list, not `entries`, or a filtered list would open the wrong entry.
        listView.setOnItemClickListener { _, _, position, _ ->
            showEditor(visibleEntries[position])
        }
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Every text change re-filters the whole list and builds a fresh adapter.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = filter()
            override fun afterTextChanged(s: Editable?) = Unit
        })

        // Runs last because `filter` reads the search field and labels, which must already be
        // bound.
        load()
    }

    private fun load() {
        // A failing load leaves an empty list and an on-screen message instead of crashing the
        // activity.
        runCatching { store.load() }
            .onSuccess {
                entries = it
                showError(null)
            }
            .onFailure {
                entries = emptyList()
                showError("辞書を安全に読み込めませんでした。保存済みファイルは変更していません。")
            }
        // Runs after either branch so the count, empty message and list match the new `entries`.
        filter()
    }

    private fun filter() {
        // A null search text becomes an empty query, which keeps every entry visible.
        val model = DictionaryActivityModel.present(entries, searchInput.text?.toString().orEmpty())
        visibleEntries = model.visibleEntries
        countLabel.text = model.countLabel
        emptyLabel.text = model.emptyMessage
        // The empty label and the list are shown in opposite states, so exactly one of them is
        // visible.
        emptyLabel.visibility = if (visibleEntries.isEmpty()) View.VISIBLE else View.GONE
        listView.visibility = if (visibleEntries.isEmpty()) View.GONE else View.VISIBLE
        listView.adapter = EntryAdapter(visibleEntries)
    }

    /**
     * A null `existing` opens a blank form for a new entry; otherwise the form is pre-filled and
     * the entry's id is kept when saving.
     */
    private fun showEditor(existing: DictionaryEntry?) {
        val content = layoutInflater.inflate(R.layout.dialog_dictionary_entry, null)
        val readingInput = content.findViewById<EditText>(R.id.dictionaryReadingInput)
        val displayInput = content.findViewById<EditText>(R.id.dictionaryDisplayInput)
        val categorySpinner = content.findViewById<Spinner>(R.id.dictionaryCategorySpinner)
        val memoInput = content.findViewById<EditText>(R.id.dictionaryMemoInput)
        val prioritySpinner = content.findViewById<Spinner>(R.id.dictionaryPrioritySpinner)
        val editorError = content.findViewById<TextView>(R.id.dictionaryEditorErrorLabel)

        val categories = DictionaryCategory.entries
        val priorities = DictionaryPriority.entries
        // Spinner positions map back to enum values by index, so the adapters must be built from
        // the same ordered `categories` and `priorities` lists that are read on save.
        categorySpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            categories.map { it.label }
        )
        prioritySpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            priorities.map { it.label }
        )

        existing?.let {
            readingInput.setText(it.reading)
            displayInput.setText(it.display)
            memoInput.setText(it.memo)
            // Relies on `categories` having the same order as the spinner labels built from it
            // above.
            categorySpinner.setSelection(categories.indexOf(it.category))
            prioritySpinner.setSelection(priorities.indexOf(it.priority))
        }

        val dialogBuilder = AlertDialog.Builder(this)
            .setTitle(if (existing == null) "用語を登録" else "用語を編集")
            .setView(content)
            .setNegativeButton("キャンセル", null)
        if (existing != null) {
            // Delete is offered only when editing; the neutral button closes this dialog before
            // the confirmation appears.
            dialogBuilder.setNeutralButton("削除") { _, _ -> confirmDelete(existing) }
        }
        val dialog = dialogBuilder
            .setPositiveButton("保存", null)
            .create()
        // The positive button is rewired on show so that an invalid entry keeps the dialog open.
        dialog.setOnShowListener {
            // Because this listener replaces the default one, the dialog no longer closes by
            // itself; only a successful save calls `dismiss`.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Any exception from `buildEntry` is treated as invalid input and keeps the dialog
                // open with field errors.
                runCatching {
                    DictionaryActivityModel.buildEntry(
                        existingId = existing?.id,
                        reading = readingInput.text.toString(),
                        display = displayInput.text.toString(),
                        category = categories[categorySpinner.selectedItemPosition],
                        memo = memoInput.text.toString(),
                        priority = priorities[prioritySpinner.selectedItemPosition]
                    )
                }.onFailure {
                    // `ifBlank` followed by `takeIf` gives the prompt only when the trimmed text
                    // is empty and null otherwise, so "  " gets the error and "abc" clears it.
                    readingInput.error = readingInput.text.toString().trim().ifBlank { "読みを入力してください" }
                        .takeIf { _ -> readingInput.text.toString().trim().isEmpty() }
                    displayInput.error = displayInput.text.toString().trim().ifBlank { "表記を入力してください" }
                        .takeIf { _ -> displayInput.text.toString().trim().isEmpty() }
                    showEditorError(editorError, "入力内容を確認してください。読み・表記は必須です。")
                }.onSuccess { entry ->
                    readingInput.error = null
                    displayInput.error = null
                    showEditorError(editorError, null)
                    // Validation errors are cleared first; a failed save then keeps the dialog
                    // open and shows the store's message, or a fallback text.
                    runCatching { store.save(entry) }
                        .onSuccess {
                            // The store returns the full updated list, so it replaces `entries`
                            // wholesale.
                            entries = it
                            showError(null)
                            filter()
                            dialog.dismiss()
                        }
                        .onFailure {
                            showEditorError(editorError, it.message ?: "用語を保存できませんでした")
                        }
                }
            }
        }
        dialog.show()
    }

    /**
     * Asks for confirmation, then deletes by id and refreshes the list. A failure goes to the main
     * error label, because the editor dialog is already closed.
     */
    private fun confirmDelete(entry: DictionaryEntry) {
        AlertDialog.Builder(this)
            .setTitle("用語を削除しますか？")
            .setMessage("「${entry.display}」をこの端末の辞書から削除します。")
            .setNegativeButton("キャンセル", null)
            .setPositiveButton("削除") { _, _ ->
                runCatching { store.delete(entry.id) }
                    .onSuccess {
                        entries = it
                        showError(null)
                        filter()
                    }
                    .onFailure { showError("用語を削除できませんでした") }
            }
            .show()
    }

    /**
     * Passing null hides the label; a non-null message is also announced to accessibility
     * services.
     */
    private fun showError(message: String?) {
        errorLabel.text = message.orEmpty()
        errorLabel.visibility = if (message == null) View.GONE else View.VISIBLE
        message?.let { errorLabel.announceForAccessibility(it) }
    }

    /**
     * Same behaviour as `showError`, but targets the editor dialog's own label.
     */
    private fun showEditorError(label: TextView, message: String?) {
        label.text = message.orEmpty()
        label.visibility = if (message == null) View.GONE else View.VISIBLE
        message?.let { label.announceForAccessibility(it) }
    }

    /**
     * Converts dp to pixels and truncates the result; at density 2.0, `dp(16)` gives 32.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private inner class EntryAdapter(
        items: List<DictionaryEntry>
    ) : ArrayAdapter<DictionaryEntry>(
        this@DictionaryActivity,
        android.R.layout.simple_list_item_1,
        items
    ) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)!!
            // A recycled view is reused only if it is a LinearLayout, which is the row type built
            // here; both cases are then filled through the `text1` and `text2` ids.
            val row = convertView as? LinearLayout ?: LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(13), dp(16), dp(13))
                addView(TextView(context).apply {
                    id = android.R.id.text1
                    setTextColor(getColor(R.color.ink))
                    textSize = 16f
                    typeface = Typeface.create("sans", Typeface.BOLD)
                })
                addView(TextView(context).apply {
                    id = android.R.id.text2
                    setTextColor(getColor(R.color.muted_ink))
                    textSize = 13f
                })
            }
            row.findViewById<TextView>(android.R.id.text1).text = item.display
            // Reading, category and priority are separated by full-width spaces on the second
            // line.
            row.findViewById<TextView>(android.R.id.text2).text =
                "${item.reading}　${item.category.label}　優先度 ${item.priority.label}"
            // Gives screen readers the display text and reading, plus a hint that tapping edits
            // the entry.
            row.contentDescription =
                "${item.display}。読み ${item.reading}。編集する"
            return row
        }
    }
}
