package com.garmerel.boutir.utils

import android.content.res.ColorStateList
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.ColorUtils as CoreColorUtils
import com.google.android.material.textfield.TextInputLayout
import com.garmerel.boutir.R

/**
 * Colours the floating hint, collapsed or not, with the colour resource colorId.
 */
fun TextInputLayout.setHintColor(colorId: Int) {
    val colors = ColorStateList.valueOf(ColorUtils.shared.getColor(context, colorId))
    defaultHintTextColor = colors
    hintTextColor = colors
}

/**
 * When on, the thumb takes the account's theme primary colour and the track the same colour at
 * 30% opacity; when off, a white thumb on a grey track.
 */
fun SwitchCompat.setSwitchColor() {
    val primary = ColorUtils.shared.queryThemePrimaryColor(context)
    val offTrack = ColorUtils.shared.getColor(context, R.color.COLOR_Disable_Grey)
    val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
    thumbTintList = ColorStateList(
        states,
        intArrayOf(primary, ColorUtils.shared.getColor(context, R.color.COLOR_White))
    )
    trackTintList = ColorStateList(
        states,
        intArrayOf(CoreColorUtils.setAlphaComponent(primary, 0x4D), offTrack)
    )
}
