package com.garmerel.boutir.utils

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.annotation.ColorInt

object ViewUtils {

    /**
     * Gives [view] a rounded shape background: [radii] (dp, eight values as GradientDrawable takes
     * them) with a 1dp border of [borderColor] around [backgroundColor]. A selected view is filled
     * with the colour of the [textColor] resource instead.
     */
    fun setShapeBackground(
        view: View,
        radii: FloatArray = floatArrayOf(2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f),
        @ColorInt borderColor: Int = ColorUtils.shared.queryThemePrimaryColor(view.context),
        textColor: Int = ColorUtils.shared.getThemePrimaryColorIds(),
        selected: Boolean = false,
        @ColorInt backgroundColor: Int = Color.TRANSPARENT
    ) {
        val density = view.resources.displayMetrics.density
        view.background = GradientDrawable().apply {
            cornerRadii = FloatArray(radii.size) { radii[it] * density }
            setStroke(density.toInt().coerceAtLeast(1), borderColor)
            setColor(if (selected) ColorUtils.shared.getColor(view.context, textColor) else backgroundColor)
        }
    }
}
