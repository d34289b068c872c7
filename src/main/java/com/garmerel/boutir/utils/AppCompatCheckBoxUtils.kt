/*
 * Tints a check box's button so that it shows one color when disabled or unchecked and another
 * when enabled and checked.
 */
package com.garmerel.boutir.utils

import android.content.res.ColorStateList
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat

fun AppCompatCheckBox.setButtonTintColors(normalColorId: Int, checkColorId: Int) {
    // A ColorStateList uses the first state set that matches, so the empty set must stay last as
    // the catch-all for the enabled and checked case.
    val states = arrayOf(
        intArrayOf(-android.R.attr.state_enabled),
        intArrayOf(-android.R.attr.state_checked),
        intArrayOf()
    )
    val colors = intArrayOf(
        ContextCompat.getColor(context, normalColorId),
        ContextCompat.getColor(context, normalColorId),
        ContextCompat.getColor(context, checkColorId)
    )
    CompoundButtonCompat.setButtonTintList(this, ColorStateList(states, colors))
}
