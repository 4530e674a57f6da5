package ai.ogin.voice

import android.view.View
import android.widget.AdapterView

/**
 * A spinner listener that runs one action whenever an item is selected, whichever it is; the action
 * reads the spinner's selection itself. Clearing the selection does nothing.
 */
class SimpleItemSelectedListener(private val onSelected: () -> Unit) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onSelected()

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
