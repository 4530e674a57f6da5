package ai.ogin.voice.ui

import android.os.Build
import android.view.View
import android.view.WindowInsets

/**
 * Keeps a secondary screen's content clear of the system bars and the keyboard, on the model of the
 * main screen's inset handling: the root's own padding is snapshotted once, and every inset pass
 * pads it from that base by the bars' insets (the bottom by the bars or the keyboard, whichever is
 * taller). Before API 30 the older system window getters, which cover the keyboard too, give the
 * padding. The insets are returned unchanged.
 */
object ProductWindowInsets {
    fun applyToRoot(root: View) {
        val base = intArrayOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
        root.setOnApplyWindowInsetsListener { view, windowInsets ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                view.setPadding(
                    base[0] + windowInsets.systemWindowInsetLeft,
                    base[1] + windowInsets.systemWindowInsetTop,
                    base[2] + windowInsets.systemWindowInsetRight,
                    base[3] + windowInsets.systemWindowInsetBottom,
                )
                return@setOnApplyWindowInsetsListener windowInsets
            }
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
