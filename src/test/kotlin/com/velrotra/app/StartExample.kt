/*
 * Runs the app from its launcher activity under Robolectric. It resolves that activity from the
 * manifest, lets the splash run four seconds, and builds whatever screen the splash started. That
 * screen's window is then rendered to a bitmap and written under target, together with a text
 * outline produced by a depth-first walk of its visible views.
 */
package com.velrotra.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The program's start with Robolectric as its host (README: "Start"): launches the manifest's
 * launcher activity, lets the splash play, follows it to the next screen and saves that screen
 * as target/start-screen.png and target/start-screen.txt. The README's start command turns on
 * Robolectric's native graphics where Robolectric has them (x86-64 Linux) for the picture.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        // The launcher class is loaded by name, so this code follows whichever activity the
        // manifest names.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val next: Intent = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val root = screen.window.decorView
        // Bitmap.createBitmap rejects zero sizes, so a window that was never laid out still yields
        // a 1×1 image.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val dump = StringBuilder("${screen.javaClass.simpleName}\n")
        fun walk(v: View, depth: Int) {
            // An invisible or gone view ends the walk for its whole subtree.
            if (v.visibility != View.VISIBLE) return
            // getResourceEntryName throws for ids that are not in the resources; those views print
            // without an id.
            val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
            // Each level of depth adds two spaces, so a TextView two levels down prints four
            // spaces, its class name, #id and quoted text.
            dump.append("  ".repeat(depth)).append(v.javaClass.simpleName)
            if (id != null) dump.append(" #").append(id)
            if (v is TextView && v.text.isNotEmpty()) dump.append(" \"").append(v.text).append('"')
            if (v is TextView && v.hint != null) dump.append(" hint=\"").append(v.hint).append('"')
            dump.append('\n')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(root, 0)
        File("target/start-screen.txt").writeText(dump.toString())
        println(dump)
    }
}
