/*
 * Runs the app's launch under Robolectric on a fixed 411x891 dp xxhdpi screen with native
 * graphics, then prints the visible view tree. The launcher activity is built first; if it started
 * another activity, that one is built from the same intent and becomes the screen inspected. The
 * main looper is then idled with real pauses so work on other threads can post back before the
 * tree is printed and, when the shot property is set, drawn to a PNG.
 */
package com.mivovio.sms

import android.app.Activity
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches MainActivity as the launcher would, follows the screen the app opens, lets
 * background work post back and prints what the screen shows. `-Dshot=file.png` also saves a picture.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the first started activity is followed; a screen that starts yet another is printed
        // as it stands.
        val next = shadowOf(activity).nextStartedActivity
        next?.component?.let {
            activity = Robolectric.buildActivity(Class.forName(it.className).asSubclass(Activity::class.java), next).setup().get()
        }
        // Ten rounds of 100 ms sleep plus idle give background threads about one second to post
        // their results.
        repeat(10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        show(root)
        System.getProperty("shot")?.let { path ->
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved $path")
        }
    }

    private fun show(view: View) {
        if (!view.isShown) return
        // Only ids whose top byte is 0x7f, the app's own resources, are looked up by name; other
        // and unset ids print as "-".
        val id = if (view.id ushr 24 == 0x7f) view.resources.getResourceEntryName(view.id) else null
        val text = (view as? TextView)?.text?.toString().orEmpty()
        if (id != null || text.isNotEmpty()) println("${id ?: "-"} (${view.javaClass.simpleName}) $text".trimEnd())
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
