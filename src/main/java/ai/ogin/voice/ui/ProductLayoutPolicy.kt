package ai.ogin.voice.ui

/**
 * Which side-by-side rows of the main screen turn into columns. The width that counts is the screen
 * width in dp divided by the font scale, so large text on a wide screen stacks like a narrow screen.
 */
object ProductLayoutPolicy {
    data class Decision(
        val stackHomeActions: Boolean,
        val stackLiveHeader: Boolean,
        val stackLiveAssistantPanels: Boolean,
    )

    fun resolve(screenWidthDp: Int, fontScale: Float): Decision {
        val effectiveWidthDp = screenWidthDp / fontScale.coerceAtLeast(1f)
        return Decision(
            stackHomeActions = effectiveWidthDp < 340f,
            stackLiveHeader = effectiveWidthDp < 380f,
            stackLiveAssistantPanels = effectiveWidthDp < 600f,
        )
    }
}
