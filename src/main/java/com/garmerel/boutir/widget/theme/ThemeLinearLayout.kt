package com.garmerel.boutir.widget.theme

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.garmerel.boutir.utils.ColorUtils

/**
 * A LinearLayout whose background follows the account's theme. The tag set in XML picks it:
 * "primaryColor" the primary colour, "lightBackground" the light background colour. Any other
 * tag, or none, keeps the background from XML.
 */
open class ThemeLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        applyThemeBackground()
    }

    /**
     * Reapplies the theme after the account's brand changed. Subclasses recolour their own parts.
     */
    open fun changeTheme() {
        applyThemeBackground()
    }

    private fun applyThemeBackground() {
        when (tag) {
            "primaryColor" -> setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(context))
            "lightBackground" -> setBackgroundColor(ColorUtils.shared.queryThemeLightColor(context))
        }
    }
}
