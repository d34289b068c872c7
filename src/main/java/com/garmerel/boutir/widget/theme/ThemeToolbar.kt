package com.garmerel.boutir.widget.theme

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar
import com.garmerel.boutir.utils.ColorUtils

/**
 * The screens' action bar (id newToolbar): the theme's primary colour behind the header text
 * colour for title and subtitle.
 */
open class ThemeToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyleAttr) {

    init {
        setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(context))
        val headerText = ColorUtils.shared.queryThemeHeaderTextColor(context)
        setTitleTextColor(headerText)
        setSubtitleTextColor(headerText)
    }
}
