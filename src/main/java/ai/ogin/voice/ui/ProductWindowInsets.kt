package ai.ogin.voice.ui

import android.view.View
import android.view.WindowInsets

/**
 * Keeps a secondary screen's content clear of the system bars and the keyboard, on the model of the
 * main screen's inset handling: the root's own padding is snapshotted once, and every inset pass
 * pads it from that base by the bars' insets (the bottom by the bars or the keyboard, whichever is
 * taller). The insets are returned unchanged.
 */
object ProductWindowInsets {
    fun applyToRoot(root: View) {
        val base = intArrayOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
        root.setOnApplyWindowInsetsListener { view, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsets.Type.systemBars())
            val keyboard = windowInsets.getInsets(WindowInsets.Type.ime())
            view.setPadding(
                base[0] + systemBars.left,
                base[1] + systemBars.top,
                base[2] + systemBars.right,
                base[3] + maxOf(systemBars.bottom, keyboard.bottom),
            )
            windowInsets
        }
        root.requestApplyInsets()
    }
}
