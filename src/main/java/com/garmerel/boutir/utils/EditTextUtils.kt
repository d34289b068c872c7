/*
 * Extension helpers for EditText that switch a field between editable and read-only and recolor
 * its text cursor, plus a regex for positive integers. setCursorColor chooses a cursor drawable,
 * and setCursorDrawableRes applies it by a different route depending on the SDK level.
 */
package com.garmerel.boutir.utils

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import com.garmerel.boutir.R

fun EditText.isEditTextEnable(mode: Boolean) {
    isFocusable = mode
    isFocusableInTouchMode = mode
    isLongClickable = mode

    // TYPE_NULL removes text input, so the soft keyboard cannot type into a disabled field.
    inputType = if (mode) InputType.TYPE_CLASS_TEXT else InputType.TYPE_NULL
}

fun EditText.setCursorColor(color: Int) {
    when {
        color == ColorUtils.shared.getColor(context, R.color.COLOR_White) -> {
            setCursorDrawableRes(color, R.drawable.edit_text_cursor_white)
        }
        else -> {
            setCursorDrawableRes(color, R.drawable.editext_cursor)
        }
    }
}

fun EditText.setCursorDrawableRes(color: Int, drawableId: Int = R.drawable.editext_cursor) {
    // From API 29 the resource is applied directly, and the color argument is not used.
    if (Build.VERSION.SDK_INT >= 29) {
        setTextCursorDrawable(drawableId)
    } else {
        val gradientDrawable = (this.resources.getDrawable(drawableId)) as GradientDrawable

        gradientDrawable.setColor(color)
        // The cursor is 3 pixels wide and takes the view's current height.
        gradientDrawable.setSize(3, this.height)

        // Older platforms have no public API for the cursor drawable, so the private field is set via reflection
        try {
            val f = TextView::class.java.getDeclaredField("mCursorDrawableRes").apply {
                isAccessible = true
            }
            f.set(this, gradientDrawable)
        } catch (ex: Exception) {
            val tag = EditText::class.java.simpleName
            val errorMessage = "${"設置光標顏色異常"} -> ${ex.message}"
            // Failures are logged only in debug builds and are otherwise silent.
            if (AppUtils.shared.isDebug()) {
                Log.i(tag, errorMessage)
            }
        }
    }
}

/**
 * Matches digit strings with no leading zero: 120 matches, while 0 and 012 do not.
 */
val REGEX_START_NONZERO = "^[1-9][0-9]*\$".toRegex()
