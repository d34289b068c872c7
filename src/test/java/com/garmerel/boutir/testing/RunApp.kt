package com.garmerel.boutir.testing

import android.app.Activity
import android.app.Dialog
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
 * replacement, driven like a phone by commands from -Drun.script=FILE or standard input:
 *   tap <view id | shown text>     type <view id> <text>     back     show
 * After each command it prints what the screen shows and saves a PNG in -Drun.out (default screens/).
 * Run: see README.md. It is not part of the test run (surefire excludes it).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : AppTest() {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val out = File(System.getProperty("run.out", "screens")).apply { mkdirs() }
    private var shots = 0

    private val current get() = stack.last().get()

    @Test
    fun run() {
        stack.add(Robolectric.buildActivity(LandingNewActivity::class.java).setup())
        settle()
        val script = System.getProperty("run.script")
        val lines = if (script.isNullOrEmpty()) generateSequence { readLine() } else File(script).readLines().asSequence()
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val (cmd, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                when (cmd) {
                    "tap" -> find(rest)?.performClick() ?: println("no view '$rest'")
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
        if (id != 0) root().findViewById<View>(id)?.let { return it }
        fun walk(v: View): View? {
            if (v.visibility != View.VISIBLE) return null
            if (v is TextView && v.text.toString().equals(key, ignoreCase = true)) {
                var clickable: View = v
                while (!clickable.isClickable && clickable.parent is View) clickable = clickable.parent as View
                return if (clickable.isClickable) clickable else v
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))?.let { return it }
            return null
        }
        return walk(root())
    }

    private fun firstEditText(v: View): EditText? =
        if (v is EditText) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { firstEditText(g.getChildAt(it)) }.firstOrNull() }

    /** Lets background calls finish, follows started and finished screens, then shows the screen. */
    private fun settle() {
        repeat(30) { idle(); Thread.sleep(50) }
        while (true) {
            val next = shadowOf(current).nextStartedActivity ?: break
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            stack.add(Robolectric.buildActivity(type, next).setup())
            repeat(30) { idle(); Thread.sleep(50) }
        }
        while (stack.size > 1 && current.isFinishing) stack.removeAt(stack.size - 1).pause().stop().destroy()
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
