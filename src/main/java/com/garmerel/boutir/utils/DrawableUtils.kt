/*
 * Applies a solid color filter to drawables, image views, image buttons and a button's compound
 * drawables. Each variant resolves an explicit color resource through ColorUtils, or falls back to
 * the account's theme primary color when colorId is null.
 */
package com.garmerel.boutir.utils

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton

fun Drawable.setFilterColor(context: Context, colorId: Int? = null) {
    val color = colorId?.let {
        ColorUtils.shared.getColor(context,colorId)
    } ?: ColorUtils.shared.queryThemePrimaryColor(context)

    // SRC_IN keeps the drawable's own alpha shape and replaces its colors with the single color.
    this.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun ImageView.setFilterColor(context: Context, colorId: Int? = null) {
    val color = colorId?.let {
        ColorUtils.shared.getColor(context,colorId)
    } ?: ColorUtils.shared.queryThemePrimaryColor(context)

    this.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun AppCompatImageButton.setFilterColor(context: Context, colorId: Int? = null) {
    val color = colorId?.let {
        ColorUtils.shared.getColor(context,colorId)
    } ?: ColorUtils.shared.queryThemePrimaryColor(context)

    this.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun AppCompatButton.setFilterColor(context: Context, colorId: Int? = null) {
    val color = colorId?.let {
        ColorUtils.shared.getColor(context,colorId)
    } ?: ColorUtils.shared.queryThemePrimaryColor(context)
    // compoundDrawables holds left, top, right and bottom slots; empty slots are null and skipped
    // by the safe call.
    for (drawable in this.compoundDrawables) {
        drawable?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
