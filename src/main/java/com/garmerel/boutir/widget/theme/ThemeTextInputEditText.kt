package com.garmerel.boutir.widget.theme

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.core.view.ViewCompat
import com.google.android.material.textfield.TextInputEditText
import com.garmerel.boutir.utils.ColorUtils

/**
 * The input of a ThemeTextInputLayout: main blue text over an underline in the theme's primary
 * colour.
 */
open class ThemeTextInputEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : TextInputEditText(context, attrs, defStyleAttr) {

    init {
        setTextColor(ColorUtils.shared.queryMainBlueTextColor(context))
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(ColorUtils.shared.queryThemePrimaryColor(context)))
    }
}
