package com.garmerel.boutir.widget.custom

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils

/**
 * A SwipeRefreshLayout whose spinner cycles through the theme's primary and dark primary colours
 * and the yellow tab colour.
 */
class ColorfulSwipeRefreshLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {

    init {
        setColorSchemeResources(
            ColorUtils.shared.getThemePrimaryColorIds(),
            ColorUtils.shared.getThemePrimaryDark(),
            R.color.COLOR_Yellow_Tab
        )
    }
}
