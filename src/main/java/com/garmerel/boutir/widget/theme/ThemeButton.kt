/*
 * A button styled once, during construction, from its tag: the theme's header text colour, the
 * theme's primary text colour, or a filled primary look whose background depends on the account
 * group reported by ColorUtils. Any other tag keeps whatever the layout XML defined.
 */
package com.garmerel.boutir.widget.theme

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils

class ThemeButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {
    init {
        when (tag) {
            "header" -> {
                setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(context))
            }
            "primaryButton" -> {
                // The first true flag picks one of four filled backgrounds, and the normal one is
                // used when all three flags are false.
                val (isMabelle, isMadia, isCnc) = ColorUtils.shared.checkAccountGroup()
                when {
                    isMabelle -> {
                        setBackgroundResource(R.drawable.button_green_filled_r2_mabelle)
                    }
                    isMadia -> {
                        setBackgroundResource(R.drawable.button_green_filled_r2_madia)
                    }
                    isCnc -> {
                        setBackgroundResource(R.drawable.button_green_filled_r2_cnc)
                    }
                    else -> { 
                        setBackgroundResource(R.drawable.button_green_filled_r2_normal)
                    }
                }
                // Every primary button gets white, centred text whatever its group.
                setTextColor(ContextCompat.getColor(context, R.color.white))
                gravity = Gravity.CENTER
            }
            "textPrimaryColor" -> {
                setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
            }
        }
    }
}
