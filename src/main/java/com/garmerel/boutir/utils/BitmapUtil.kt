/*
 * Builds a ColorStateList from four colors, choosing one by view state. The states are checked in
 * order and the first matching set wins.
 */
package com.garmerel.boutir.utils

import android.content.res.ColorStateList

class BitmapUtil {
    companion object {
        fun createColorStateList(normal: Int, pressed: Int, focused: Int, disabled: Int): ColorStateList {
            // Colors pair with states by index. Pressed and enabled gives pressed, enabled and
            // focused gives focused, enabled alone gives normal, and focused while disabled gives
            // focused. Window-focused gives disabled, and the empty set catches everything else as
            // normal.
            val colors = intArrayOf(pressed, focused, normal, focused, disabled, normal)
            val states = arrayOfNulls<IntArray>(6)
            states[0] = intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled)
            states[1] = intArrayOf(android.R.attr.state_enabled, android.R.attr.state_focused)
            states[2] = intArrayOf(android.R.attr.state_enabled)
            states[3] = intArrayOf(android.R.attr.state_focused)
            states[4] = intArrayOf(android.R.attr.state_window_focused)
            states[5] = intArrayOf()
            return ColorStateList(states, colors)
        }
    }
}
