/*
 * Robolectric tests of DictionaryActivity that work only through its views and dialogs, against
 * the dictionary JSON file in noBackupFilesDir. `seed` writes entries through DictionaryJson
 * before launch, and `stored` decodes the file afterwards to check what was saved. Dialogs are
 * taken from ShadowAlertDialog as the latest one shown. Every click or text change is followed by
 * idling the main looper, so filtering, saving and label updates have run before the assertions.
 * List rows are read by building the adapter's view for a position and taking its text1 and text2
 * fields.
 */
package ai.ogin.voice.dictionary

import ai.ogin.voice.R
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DictionaryActivityTest {
    /**
     * A getter, so each access builds the path anew from the current application's no-backup
     * directory.
     */
    private val file get() = File(RuntimeEnvironment.getApplication().noBackupFilesDir, DictionaryStore.FILE_NAME)

    /**
     * Fixed category, priority and creation time, so entries differ only in reading, display and
     * memo.
     */
    private fun entry(reading: String, display: String, memo: String = "") = DictionaryEntry.create(
        reading, display, DictionaryCategory.PERSON, memo, DictionaryPriority.NORMAL, nowEpochMs = 1_000L
    )

    /**
     * Called with no arguments, it writes an empty entry list.
     */
    private fun seed(vararg entries: DictionaryEntry) = file.writeText(DictionaryJson.encode(entries.toList()))

    private fun stored() = DictionaryJson.decode(file.readText())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): DictionaryActivity = Robolectric.buildActivity(DictionaryActivity::class.java).setup().get()

    private fun DictionaryActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun DictionaryActivity.list() = findViewById<ListView>(R.id.dictionaryList)

    private fun DictionaryActivity.row(position: Int): Pair<String, String> =
        list().adapter.getView(position, null, list()).let {
            it.findViewById<TextView>(android.R.id.text1).text.toString() to
                it.findViewById<TextView>(android.R.id.text2).text.toString()
        }

    private fun DictionaryActivity.search(query: String) {
        findViewById<EditText>(R.id.dictionarySearchInput).setText(query)
        // The looper is idled so the filter has been applied before rows or labels are read.
        idle()
    }

    private fun DictionaryActivity.openAdd(): AlertDialog {
        findViewById<View>(R.id.dictionaryAddButton).performClick()
        idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun DictionaryActivity.openRow(position: Int): AlertDialog {
        // A position refers to the filtered list, not to the order in the file.
        list().performItemClick(list().adapter.getView(position, null, list()), position, position.toLong())
        idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun AlertDialog.input(id: Int) = findViewById<EditText>(id)

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    @Test
    fun listsEntriesAndSearchesThemByAnyField() {
        seed(entry("たなか", "田中", memo = "営業部"), entry("えーぴーあい", "API"), entry("おぎん", "Ogin"))
        val activity = launch()
        // With no filter the count label shows only the total. Once filtered, it shows matches and
        // total, as in "1件 / 全3件".
        assertEquals("全3件", activity.text(R.id.dictionaryCountLabel))
        // The second line of a row joins reading, category label and priority label with
        // ideographic spaces.
        assertEquals("田中" to "たなか　人名　優先度 標準", activity.row(0))

        // Surrounding spaces are ignored and case does not matter: " api " matches "API". The memo
        // field is searched too.
        activity.search(" api ")
        assertEquals("1件 / 全3件", activity.text(R.id.dictionaryCountLabel))
        assertEquals("API", activity.row(0).first)
        activity.search("営業")
        assertEquals("田中", activity.row(0).first)

        activity.search("該当なし")
        // When nothing matches, the list is hidden and the empty label shows the no-match text
        // rather than the no-entries text.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dictionaryEmptyLabel).visibility)
        assertEquals(View.GONE, activity.list().visibility)
        assertEquals("一致する用語はありません。", activity.text(R.id.dictionaryEmptyLabel))
    }

    @Test
    fun addsAnEntryThroughTheDialog() {
        val activity = launch()
        assertEquals("登録した用語はまだありません。\n新規登録から追加できます。", activity.text(R.id.dictionaryEmptyLabel))

        val dialog = activity.openAdd()
        // Surrounding spaces around the reading are trimmed before saving.
        dialog.input(R.id.dictionaryReadingInput).setText(" おぎん ")
        dialog.input(R.id.dictionaryDisplayInput).setText("Ogin")
        dialog.input(R.id.dictionaryMemoInput).setText("社名")
        // Spinner positions are the enum ordinals, so the spinners list categories and priorities
        // in declaration order.
        dialog.findViewById<Spinner>(R.id.dictionaryCategorySpinner).setSelection(DictionaryCategory.COMPANY.ordinal)
        dialog.findViewById<Spinner>(R.id.dictionaryPrioritySpinner).setSelection(DictionaryPriority.HIGH.ordinal)
        dialog.press(AlertDialog.BUTTON_POSITIVE)

        assertFalse(dialog.isShowing)
        val saved = stored().single()
        assertEquals(listOf("おぎん", "Ogin", "社名"), listOf(saved.reading, saved.display, saved.memo))
        assertEquals(DictionaryCategory.COMPANY to DictionaryPriority.HIGH, saved.category to saved.priority)
        assertEquals("全1件", activity.text(R.id.dictionaryCountLabel))
        assertEquals("Ogin" to "おぎん　会社名　優先度 高", activity.row(0))
    }

    @Test
    fun editsTheEntryTappedInAFilteredList() {
        val alpha = entry("あるふぁ", "Alpha")
        val beta = entry("べーた", "Beta")
        seed(alpha, beta)
        val activity = launch()
        activity.search("beta")

        // Row 0 of the filtered list is Beta even though Alpha is first in the file. The edit must
        // change only Beta.
        val dialog = activity.openRow(0)
        assertEquals("べーた", dialog.input(R.id.dictionaryReadingInput).text.toString())
        dialog.input(R.id.dictionaryDisplayInput).setText("Beta 2")
        dialog.press(AlertDialog.BUTTON_POSITIVE)

        assertFalse(dialog.isShowing)
        assertEquals(mapOf(alpha.id to "Alpha", beta.id to "Beta 2"), stored().associate { it.id to it.display })
        assertEquals("Beta 2", activity.row(0).first)
    }

    @Test
    fun deletesAnEntryAfterConfirmation() {
        val alpha = entry("あるふぁ", "Alpha")
        seed(alpha, entry("べーた", "Beta"))
        val activity = launch()

        // The neutral button of the edit dialog opens a delete confirmation that quotes the
        // entry's display text.
        activity.openRow(0).press(AlertDialog.BUTTON_NEUTRAL)
        val confirmation = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("「Alpha」をこの端末の辞書から削除します。", shadowOf(confirmation).message.toString())
        confirmation.press(AlertDialog.BUTTON_POSITIVE)

        assertEquals(listOf("Beta"), stored().map { it.display })
        assertEquals("全1件", activity.text(R.id.dictionaryCountLabel))
    }

    @Test
    fun deletingAnEntryThatIsGoneShowsAnError() {
        seed(entry("あるふぁ", "Alpha"))
        val activity = launch()
        activity.openRow(0).press(AlertDialog.BUTTON_NEUTRAL)
        // The file is emptied while the confirmation is open, so the confirmed delete finds no
        // entry to remove.
        seed()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).press(AlertDialog.BUTTON_POSITIVE)

        assertEquals("用語を削除できませんでした", activity.text(R.id.dictionaryErrorLabel))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dictionaryErrorLabel).visibility)
    }

    @Test
    fun rejectsAnEmptyReadingAndAReadingThatExistsInAnyCase() {
        seed(entry("api", "API"))
        val dialog = launch().openAdd()
        val reading = dialog.input(R.id.dictionaryReadingInput)
        val editorError = dialog.findViewById<TextView>(R.id.dictionaryEditorErrorLabel)
        reading.setText("  ")
        dialog.input(R.id.dictionaryDisplayInput).setText("エーピーアイ")
        // A blank reading keeps the dialog open, sets the error only on the reading field and
        // fills the editor error label.
        dialog.press(AlertDialog.BUTTON_POSITIVE)

        assertTrue(dialog.isShowing)
        assertEquals("読みを入力してください", reading.error.toString())
        assertNull(dialog.input(R.id.dictionaryDisplayInput).error)
        assertEquals("入力内容を確認してください。読み・表記は必須です。", editorError.text.toString())

        // "API" collides with the stored "api" despite the different case. The field error is
        // cleared, the duplicate message shows, and nothing is saved.
        reading.setText("API")
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(dialog.isShowing)
        assertNull(reading.error)
        assertEquals("同じ読みの用語がすでに登録されています", editorError.text.toString())
        assertEquals(1, stored().size)
    }

    @Test
    fun storeHoldsAtMostAThousandEntriesButStillEditsThem() {
        // The file is filled to DictionaryStore.MAX_ENTRIES, which the final assertion expects to
        // be 1,000.
        seed(*Array(DictionaryStore.MAX_ENTRIES) { entry("r$it", "d$it") })
        val activity = launch()
        val add = activity.openAdd()
        add.input(R.id.dictionaryReadingInput).setText("new")
        add.input(R.id.dictionaryDisplayInput).setText("New")
        add.press(AlertDialog.BUTTON_POSITIVE)
        // Adding is refused at the limit. Editing an existing entry is still saved and leaves the
        // count at 1,000.
        assertEquals("登録できる用語数の上限です", add.findViewById<TextView>(R.id.dictionaryEditorErrorLabel).text.toString())
        add.press(AlertDialog.BUTTON_NEGATIVE)

        val edit = activity.openRow(0)
        edit.input(R.id.dictionaryMemoInput).setText("edited")
        edit.press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(edit.isShowing)
        assertEquals(1000 to 1, stored().size to stored().count { it.memo == "edited" })
    }

    @Test
    fun anUnreadableFileShowsAnErrorAndStaysUnchanged() {
        val text = "{ \"schema_version\": 1, \"kind\": \"ogin_android_dictionary\", \"entries\": [] }"
        // The loader is expected to reject this content: an error is shown, the count reads zero,
        // and the file is left byte for byte as written.
        file.writeText(text)
        val activity = launch()

        assertEquals("辞書を安全に読み込めませんでした。保存済みファイルは変更していません。", activity.text(R.id.dictionaryErrorLabel))
        assertEquals("全0件", activity.text(R.id.dictionaryCountLabel))
        assertEquals(text, file.readText())
    }
}
