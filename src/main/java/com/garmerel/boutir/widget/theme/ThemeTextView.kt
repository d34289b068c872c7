package com.garmerel.boutir.widget.theme

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.garmerel.boutir.utils.ColorUtils

/**
 * A text view coloured from the account's theme. The tag set in XML picks the colour: "header"
 * the header text colour, "primaryColor" or "textPrimaryColor" the primary colour,
 * "commonBlueColor" the main blue text colour, "primaryBackground" white text on the primary
 * colour. Any other tag, or none, keeps the colours from XML.
 */
open class ThemeTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        when (tag) {
            "header" -> setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(context))
            "primaryColor", "textPrimaryColor" -> setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
            "commonBlueColor" -> setTextColor(ColorUtils.shared.queryMainBlueTextColor(context))
            "primaryBackground" -> {
                setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(context))
                setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(context))
            }
        }
    }
}
