/*
 * Finds the launcher activity by asking the package manager for the one activity in this package
 * that answers ACTION_MAIN with the launcher category, and builds it through its full Robolectric
 * lifecycle. A loop then advances the main looper one second at a time. For each activity the
 * current screen starts, it builds that one in turn, until a screen starts nothing more. The last
 * screen's shown texts are printed depth first. Its window is then drawn at 480 by 800 pixels into
 * a PNG, whose path the screenshot system property can override.
 */
package jp.co.brivalor.bookshelf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command (not part of the test suite): starts the stand-in servers, launches the manifest's
 * launcher activity under Robolectric, follows the app's own flow to the first screen that waits for the user,
 * prints that screen's visible texts and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        TestSupport.server()
        val app = TestSupport.app()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws unless exactly one activity matches, so a manifest with no launcher or
        // with two stops here.
        val launcher = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        val launch = Intent(main).setClassName(app, launcher.name)
        var activity: Activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        // each screen that opens another one straight away (splash after 500 ms, the shelf without a login) hands on
        while (true) {
            // One second covers the splash's 500 ms delay, so the splash's start intent is already
            // queued when it is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // (the permission request is started as an intent with no component: not a screen of the app's)
            var next = shadowOf(activity).nextStartedActivity ?: break
            // Intents without a component are skipped. If the queue empties first, next keeps the
            // last componentless intent, and the check below ends the walk.
            while (next.component == null) next = shadowOf(activity).nextStartedActivity ?: break
            if (next.component == null) break
            activity = Robolectric.buildActivity(
                Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }
        // Because the condition already holds, this runs the main looper's pending tasks once and
        // returns.
        TestSupport.waitFor { true }
        println("First screen: " + activity.javaClass.simpleName)
        printTexts(activity.window.decorView)

        val root = activity.window.decorView
        // No screen sizes this view tree, so it is measured and laid out by hand at the bitmap's
        // 480 by 800.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot", "target/start-screen.png"))
        // parentFile is null for a bare file name, and then no folder is made.
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }

    private fun printTexts(view: View) {
        // isShown is false when the view's own visibility or any ancestor's hides it, so a hidden
        // subtree prints nothing.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
