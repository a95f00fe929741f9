package com.lornera.petmemo.dev

import android.app.Activity
import com.lornera.petmemo.Screens
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess

/**
 * "Start" the app outside the test suite: launches the manifest's LAUNCHER activity
 * under Robolectric and writes a PNG of it.  Robolectric only runs inside a JUnit
 * runner, so main() hands one (non-suite) class to JUnitCore.
 *   mvn -q test-compile exec:exec@start            (PNG: target/start.png)
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("petmemo.start.png", args.getOrElse(0) { "target/start.png" })
        val result = JUnitCore.runClasses(LaunchScreen::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchScreen {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no LAUNCHER activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // a first launch shows the privacy consent over the splash
        val dialogs = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        val png = Screens.save(Screens.capture(activity, *dialogs.toTypedArray()), System.getProperty("petmemo.start.png", "target/start.png"))
        println("started ${cls.name}; screenshot: $png")
    }
}
