package com.garmerel.boutir.widget.theme

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garmerel.boutir.utils.ColorUtils

/**
 * A SwipeRefreshLayout whose spinner turns in the theme's primary colour.
 */
open class ThemeSwipeRefreshLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    init {
        setColorSchemeResources(ColorUtils.shared.getThemePrimaryColorIds())
    }
}
