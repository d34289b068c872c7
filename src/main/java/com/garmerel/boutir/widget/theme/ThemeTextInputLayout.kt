package com.garmerel.boutir.widget.theme

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setHintColor

/**
 * A TextInputLayout whose floating hint takes the theme's header text colour and whose box
 * stroke takes the primary colour.
 */
open class ThemeTextInputLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = com.google.android.material.R.attr.textInputStyle
) : TextInputLayout(context, attrs, defStyleAttr) {

    init {
        setHintColor(ColorUtils.shared.getThemeHeaderText())
        boxStrokeColor = ColorUtils.shared.queryThemePrimaryColor(context)
    }
}
