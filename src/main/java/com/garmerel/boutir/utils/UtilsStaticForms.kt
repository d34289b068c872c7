package com.garmerel.boutir.utils

import android.graphics.drawable.Drawable
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import java.util.HashMap

/*
 * Receiver-first spellings of extension helpers, for Kotlin callers written like the Java ones,
 * e.g. setCursorColor(editText, color) for editText.setCursorColor(color). They live in their own
 * file because on the JVM each one has the same signature as the extension it calls.
 */

fun setCursorColor(editText: EditText, color: Int) = editText.setCursorColor(color)

fun isEditTextEnable(editText: EditText, mode: Boolean) = editText.isEditTextEnable(mode)

fun getImageDrawable(activity: AppCompatActivity, imageSource: Int): Drawable? =
    activity.getImageDrawable(imageSource)

fun setTrackEvent(
    activity: AppCompatActivity,
    actionName: String,
    category: String,
    params: HashMap<String, String>?
) = activity.setTrackEvent(actionName, category, params)
