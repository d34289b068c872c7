package com.garmerel.boutir.testing

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garmerel.boutir.activity.launch.LandingNewActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The program's host: Robolectric runs the app (from its launcher screen) against the backend
 * replacement, driven like a phone by commands from -Drun.script=FILE:
 *   tap <view id | shown text>     type <view id> <text>     back     show
 * After each command it prints what the screen shows and saves a PNG in -Drun.out (default screens/).
 * -Drun.data=FILE starts the backend with another data file. Run: see README.md. It is not part of the test run (surefire excludes it).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : AppTest() {
    override val data: String? = System.getProperty("run.data") ?: super.data
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val requests = ArrayList<Intent>()
    private val out = File(System.getProperty("run.out", "screens")).apply { mkdirs() }
    private var shots = 0

    private val current get() = stack.last().get()

    @Test
    fun run() {
        stack.add(Robolectric.buildActivity(LandingNewActivity::class.java).setup())
        settle()
        val lines = File(System.getProperty("run.script") ?: error("give -Drun.script=FILE")).readLines()
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val (cmd, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (cmd) {
                    "tap" -> find(rest)?.let { it.isPressed = true; it.performClick(); it.isPressed = false } ?: println("no view '$rest'")
                    "type" -> rest.split(" ", limit = 2).let { (id, text) ->
                        (find(id)?.let { it as? EditText ?: firstEditText(it) })?.setText(text) ?: println("no field '$id'")
                    }
                    "back" -> dialog()?.dismiss() ?: current.onBackPressed()
                    "show" -> {}
                    else -> println("commands: tap <id|text>, type <id> <text>, back, show")
                }
            } catch (e: Exception) {
                println("error: $e")
            }
            settle()
        }
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun root(): View = dialog()?.window?.decorView ?: current.window.decorView

    private fun find(key: String): View? {
        val id = current.resources.getIdentifier(key, "id", current.packageName)
        // Views on screen first (a ViewPager keeps its other pages laid out beside it), then any.
        fun walk(v: View, onScreen: Boolean): View? {
            if (v.visibility != View.VISIBLE || (onScreen && !v.getGlobalVisibleRect(android.graphics.Rect()))) return null
            if (id != 0 && v.id == id) return v
            if (v is TextView && v.text.toString().equals(key, ignoreCase = true)) {
                var clickable: View = v
                while (!clickable.isClickable && clickable.parent is View) clickable = clickable.parent as View
                return if (clickable.isClickable) clickable else v
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), onScreen)?.let { return it }
            return null
        }
        return walk(root(), true) ?: root().findViewById<View>(id).takeIf { id != 0 } ?: walk(root(), false)
    }

    private fun firstEditText(v: View): EditText? =
        if (v is EditText) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { firstEditText(g.getChildAt(it)) }.firstOrNull() }

    /** Lets background calls finish, follows started and finished screens, then shows the screen. */
    private fun settle() {
        repeat(30) { idle(); Thread.sleep(50) }
        while (true) {
            val next = shadowOf(current).nextStartedActivity ?: break
            val type = next.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (type == null) {
                println("   (opens outside the app: ${next.action} ${next.data ?: ""})")
                continue
            }
            stack.last().pause().stop()
            stack.add(Robolectric.buildActivity(type.asSubclass(Activity::class.java), next).setup())
            requests.add(next)
            repeat(30) { idle(); Thread.sleep(50) }
        }
        // A finished screen hands its result to the one below, which comes back to the front.
        while (stack.size > 1 && current.isFinishing) {
            val done = shadowOf(stack.removeAt(stack.size - 1).pause().stop().destroy().get())
            runCatching { shadowOf(current).receiveResult(requests.removeAt(requests.size - 1), done.resultCode, done.resultIntent) }
            stack.last().restart().resume()
            repeat(30) { idle(); Thread.sleep(50) }
        }
        val view = root()
        println("== ${current.javaClass.simpleName}${if (dialog() != null) " (dialog)" else ""}")
        texts(view).forEach { println("   $it") }
        val w = view.width.coerceAtLeast(1)
        val h = view.height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(out, "%02d-%s.png".format(++shots, current.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   [${file.path}]")
    }
}
