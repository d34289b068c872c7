/*
 * A TextView whose text colour and shaped background are chosen once, during construction, from
 * its tag and the current theme through ColorUtils and ViewUtils. The init block runs after the
 * superclass constructor has applied the XML attributes, so a tag set in layout XML is already
 * visible there. Afterwards, onChangeSelected and setShapeBackground rebuild the background for
 * selection or custom corners.
 */
package com.garmerel.boutir.widget.theme

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ViewUtils

class ThemeBackgroundTextView : TextView {

    @JvmOverloads
    constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        // The tag is compared as a plain string; a tag set in code after construction changes
        // nothing.
        when (tag) {
            "commonBlueColor" -> {
                setTextColor(ContextCompat.getColor(context, R.color.COLOR_Main_Blue_Text))
                ViewUtils.setShapeBackground(this, textColor = R.color.COLOR_Main_Blue_Text)
            }
            "textPrimaryColor" -> {
                setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
                ViewUtils.setShapeBackground(this)
            }
            "header" -> {
                setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(context))
                ViewUtils.setShapeBackground(this, textColor = ColorUtils.shared.getThemeHeaderText())
            }
            "primaryColor" -> {
                // This case sets only the text colour and leaves the background as declared; the
                // first true flag wins, in this order.
                val (isMabelle, isMadia, isCnc) = ColorUtils.shared.checkAccountGroup()
                when {
                    isMabelle -> {
                        setTextColor(ContextCompat.getColor(context, R.color.COLOR_Theme_Mabelle_Primary))
                    }
                    isMadia -> {
                        setTextColor(ContextCompat.getColor(context, R.color.COLOR_Theme_Madia_Primary))
                    }
                    isCnc -> {
                        setTextColor(ContextCompat.getColor(context, R.color.COLOR_Theme_Madia_Primary))
                    }
                    else -> {
                        setTextColor(ContextCompat.getColor(context, R.color.COLOR_Theme_Normal_Primary))
                    }
                }
            }
            else -> { ViewUtils.setShapeBackground(this) }
        }
    }

    /**
     * Mirrors isSelected, and the setter also rebuilds the shaped background so its look follows
     * the selection state.
     */
    var onChangeSelected: Boolean
        get() = isSelected
        set(value) {
            isSelected = value
            ViewUtils.setShapeBackground(this, selected = value)
        }

    /**
     * The default colours are worked out again on each call, so they reflect the theme at the time
     * of the call.
     */
    fun setShapeBackground(
        radii: FloatArray,
        @ColorInt borderColor: Int = ColorUtils.shared.queryThemePrimaryColor(context),
        textColor: Int = ColorUtils.shared.getThemePrimaryColorIds()
    ) {
        ViewUtils.setShapeBackground(this, radii = radii, borderColor = borderColor, textColor = textColor)
    }
}
