/*
 * The activity shifts its layout clear of the system bars and swaps to plainer visuals when
 * accessibility or battery settings call for it. For insets, callers pass base padding and margins
 * taken before any inset is applied, for example from marginSnapshot. Each inset dispatch then
 * rebuilds the values from that fixed base, so repeated dispatches never stack.
 * configureVisualFallbacks reads contrast, power-save and animator state once and picks blur,
 * opaque backgrounds, flat elevation or no window animations.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.ChannelCheckRunner
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Insets
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets

class MainActivity : Activity(), ChannelCheckRunner.Listener {

    // Pads the scroll content and the settings panel and shifts the overlay controls
    // by the system bar insets, on top of their original padding and margins.
    private fun applySystemBarInsets(
        scroll: View,
        baseScroll: IntArray,
        recordButton: View,
        baseRecordMargins: IntArray,
        controlDock: View,
        baseDockMargins: IntArray,
        accessibilityButton: View,
        baseAccessibilityMargins: IntArray,
        settingsPanel: View,
        baseSettingsMargins: IntArray,
        baseSettingsPadding: IntArray,
        insets: WindowInsets,
    ): WindowInsets {
        val left: Int
        val top: Int
        val right: Int
        val bottom: Int
        // API 30 and later read the combined system bar insets, while older versions fall back to
        // the deprecated systemWindowInset getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val systemBars: Insets = insets.getInsets(WindowInsets.Type.systemBars())
            left = systemBars.left
            top = systemBars.top
            right = systemBars.right
            bottom = systemBars.bottom
        } else {
            left = insets.systemWindowInsetLeft
            top = insets.systemWindowInsetTop
            right = insets.systemWindowInsetRight
            bottom = insets.systemWindowInsetBottom
        }
        // Base arrays are ordered left, top, right, bottom, so a base top of 16 with a 24 status
        // bar gives 40.
        scroll.setPadding(
            baseScroll[0] + left,
            baseScroll[1] + top,
            baseScroll[2] + right,
            baseScroll[3] + bottom,
        )
        // These controls move by the side and bottom bars only, and their top margin stays at its
        // base.
        updateMargins(recordButton, baseRecordMargins, left, 0, right, bottom)
        updateMargins(controlDock, baseDockMargins, left, 0, right, bottom)
        updateMargins(accessibilityButton, baseAccessibilityMargins, left, 0, right, bottom)
        // The panel is pushed below the status bar by its margin, so its top padding stays at the
        // base while the other bars go into padding.
        updateMargins(settingsPanel, baseSettingsMargins, 0, top, 0, 0)
        settingsPanel.setPadding(
            baseSettingsPadding[0] + left,
            baseSettingsPadding[1],
            baseSettingsPadding[2] + right,
            baseSettingsPadding[3] + bottom,
        )
        // Returning the insets unconsumed lets child views and later listeners still see them.
        return insets
    }

    /**
     * The index order matches the base array that updateMargins expects, and the cast throws if
     * the parameters lack margins.
     */
    private fun marginSnapshot(view: View): IntArray {
        val margins = view.layoutParams as ViewGroup.MarginLayoutParams
        return intArrayOf(
            margins.leftMargin,
            margins.topMargin,
            margins.rightMargin,
            margins.bottomMargin,
        )
    }

    private fun updateMargins(
        view: View,
        base: IntArray,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        val margins = view.layoutParams as ViewGroup.MarginLayoutParams
        margins.setMargins(
            base[0] + left,
            base[1] + top,
            base[2] + right,
            base[3] + bottom,
        )
        // Reassigning layoutParams requests a new layout so the new margins take effect.
        view.layoutParams = margins
    }

    private fun configureVisualFallbacks() {
        val manager = getSystemService(PowerManager::class.java)
        // A missing setting reads as 0, and only the value 1 counts as high contrast.
        val highContrast = Settings.Secure.getInt(contentResolver, "high_text_contrast_enabled", 0) == 1
        // If no PowerManager is returned, the device is treated as not saving power.
        val powerSaving = manager?.isPowerSaveMode == true
        val reducedMotion = !ValueAnimator.areAnimatorsEnabled()
        val ambientGlassLayer = findViewById<View>(R.id.ambientGlassLayer)
        // The blur needs RenderEffect, which exists only on API 31 and later, and is skipped
        // whenever any fallback applies. It uses a 32 pixel radius on both axes and clamps at the
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !highContrast &&
            !powerSaving &&
            !reducedMotion
        ) {
            ambientGlassLayer.setRenderEffect(
                RenderEffect.createBlurEffect(32f, 32f, Shader.TileMode.CLAMP),
            )
        }

        // Either setting swaps the translucent glass look for a white root and opaque card
        // backgrounds.
        if (highContrast || powerSaving) {
            ambientGlassLayer.visibility = View.GONE
            findViewById<View>(R.id.appRoot).setBackgroundColor(getColor(android.R.color.white))
            listOf(
                R.id.statusCard,
                R.id.beforeMeetingContainer,
                R.id.duringMeetingContainer,
                R.id.transcriptCard,
                R.id.handoffCard,
            ).forEach { id -> findViewById<View>(id).setBackgroundResource(R.drawable.opaque_card_background) }
            findViewById<View>(R.id.controlDock).setBackgroundResource(R.drawable.opaque_dock_background)
            findViewById<View>(R.id.settingsPanel).setBackgroundColor(getColor(android.R.color.white))
        }

        // Power saving also sets elevation to zero on cards and controls, which removes their
        // shadows.
        if (powerSaving) {
            listOf(
                R.id.statusCard,
                R.id.beforeMeetingContainer,
                R.id.duringMeetingContainer,
                R.id.transcriptCard,
                R.id.handoffCard,
                R.id.recordButton,
                R.id.controlDock,
                R.id.settingsPanel,
            ).forEach { id -> findViewById<View>(id).elevation = 0f }
        }

        if (reducedMotion) {
            // A zero windowAnimations clears the window's transition animations, and assigning
            // attributes back applies the change.
            window.attributes = window.attributes.apply { windowAnimations = 0 }
        }
    }

}
