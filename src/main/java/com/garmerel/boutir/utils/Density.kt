/*
 * Converts dp and sp sizes into whole pixels from display metrics, and tints a drawable with a
 * single color.
 */
package com.garmerel.boutir.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.graphics.drawable.DrawableCompat
import kotlin.math.roundToInt

object Density {
    fun dp2px(context: Context, dp: Float): Int {
        val displayMetrics = context.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics)
            .roundToInt()
    }

    fun sp2px(context: Context, sp: Float): Int {
        val fontScale = context.applicationContext.resources.displayMetrics.scaledDensity
        // Adding 0.5 before truncating rounds to nearest for non-negative sizes: 13sp at scale 1.5
        // gives 19.5 + 0.5 = 20px.
        return (sp * fontScale + 0.5f).toInt()
    }

    fun setDrawableTint(context: Context, drawable: Drawable, color: Int): Drawable {
        val wrapDrawable = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(wrapDrawable, color)
        return wrapDrawable
    }
}
