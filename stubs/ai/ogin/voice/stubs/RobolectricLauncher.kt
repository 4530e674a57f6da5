/*
 * Stand-in for the device's home-screen launcher (not the app's code; Robolectric is the host): it
 * asks the package manager for the launcher entry that the manifest declares, starts that activity
 * on a host with the stand-in microphone from this folder, lets the screen settle, prints the text of
 * every visible view (a spinner by its selected item) and exits. The README's start command runs
 * main(); the class is not named as a test, so `mvn test` does not pick it up.
 */
package ai.ogin.voice.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RobolectricLauncher {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        StandInMicrophone.install(context)
        val intent = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) {
            "the manifest declares no launcher entry"
        }
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        // Work that the screen hands to its own threads comes back through the main looper.
        repeat(40) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("== ${intent.component!!.className}")
        printVisibleTexts(controller.get().window.decorView)
        controller.pause().stop().destroy()
    }

    private fun printVisibleTexts(view: View) {
        if (!view.isShown) return
        when (view) {
            is Spinner -> view.selectedItem?.let { println("[${it}]") }
            is TextView -> view.text.toString().takeIf { it.isNotBlank() }?.let(::println)
            is ViewGroup -> for (index in 0 until view.childCount) printVisibleTexts(view.getChildAt(index))
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(RobolectricLauncher::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
