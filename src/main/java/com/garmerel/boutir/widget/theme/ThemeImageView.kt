/*
 * An image view that, during construction, either shows the info icon or tints its image with the
 * theme's primary colour, depending on its tag.
 */
package com.garmerel.boutir.widget.theme

import android.content.Context
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils

class ThemeImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        if (tag == "info_icon") {
            setImageResource(R.drawable.icon_info)
        } else if (tag == "PrimaryColor") {
            // SRC_IN keeps the image's own alpha shape and replaces its colours with the primary
            // colour.
            colorFilter = PorterDuffColorFilter(
                ColorUtils.shared.queryThemePrimaryColor(context),
                android.graphics.PorterDuff.Mode.SRC_IN
            )
        }
    }
}
