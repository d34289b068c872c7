/*
 * Form row showing a start date and an end date, each with a title, a value and an icon. Each
 * enable flag sets both the clickability of its container and its colours. The date and enable
 * properties read their state back from the inflated child views rather than from their backing
 * fields. The layout must be inflated in init before any child lookup, which is why the
 * content-view fields are assigned last.
 */
package com.garmerel.boutir.widget

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeTextView

class FormDateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    val startDateContentView: ConstraintLayout
    val endDateContentView: ConstraintLayout

    /**
     * 开始日期
     */
    var startData: String = ""
        get() {
            // The getter reads the TextView, so text changed directly on the view is what callers
            // get.
            val startDateView = findViewById<ThemeTextView>(R.id.startDateView)
            return startDateView.text.toString()
        }
        set(value) {
            field = value
            findViewById<ThemeTextView>(R.id.startDateView).text = value
        }

    /**
     * 结束日期
     */
    var endData: String = ""
        get() {
            val startDateView = findViewById<ThemeTextView>(R.id.endDateView)
            return startDateView.text.toString()
        }
        set(value) {
            field = value
            findViewById<ThemeTextView>(R.id.endDateView).text = value
        }

    /**
     * 开始日期是否可以选择
     */
    var isEnableStartDate: Boolean = true
        get() {
            // Reports the container's real enabled state, not the last value assigned here.
            return findViewById<ConstraintLayout>(R.id.startDateContainerView).isEnabled
        }
        set(value) {
            field = value
            findViewById<ConstraintLayout>(R.id.startDateContainerView).isEnabled = value
            // Colours follow the flag so a disabled date looks greyed out.
            setStartDateStatus(value)
        }

    /**
     * 结束日期是否可以选择
     */
    var isEnableEndDate: Boolean = true
        get() {
            return findViewById<ConstraintLayout>(R.id.endDateContainerView).isEnabled
        }
        set(value) {
            field = value
            findViewById<ConstraintLayout>(R.id.endDateContainerView).isEnabled = value
            setEndDateStatus(value)
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_form_date, this, true)
        // Both arrow icons are turned 90 degrees with an animation each time the view is created.
        findViewById<ThemeImageView>(R.id.startDateIconView).animate().rotation(90f).start()
        findViewById<ThemeImageView>(R.id.endDateIconView).animate().rotation(90f).start()
        // Applies the enabled colours at start, matching the default true of both enable flags.
        setStartDateStatus(true)
        setEndDateStatus(true)
        startDateContentView = findViewById(R.id.startDateContainerView)
        endDateContentView = findViewById(R.id.endDateContainerView)
    }

    private fun setStartDateStatus(isEnable: Boolean) {
        // When enabled, the title uses the theme header colour and the value and icon use main
        // blue. When disabled, all three are grey.
        val thinTextColors = if (isEnable) ColorUtils.shared.queryThemeHeaderTextColor(context) else ColorUtils.shared.getColor(context, R.color.Color_Gray_5D)
        val textColors = if (isEnable) ColorUtils.shared.getColor(context, R.color.COLOR_Main_Blue_Text) else ColorUtils.shared.getColor(context, R.color.Color_Gray_5D)
        findViewById<ThemeTextView>(R.id.startDateTitleView).setTextColor(thinTextColors)
        findViewById<ThemeTextView>(R.id.startDateView).setTextColor(textColors)
        // SRC_IN tints the icon with the value colour and keeps the icon's own transparency.
        findViewById<ThemeImageView>(R.id.startDateIconView).setColorFilter(
                PorterDuffColorFilter(
                        textColors,
                        android.graphics.PorterDuff.Mode.SRC_IN
                )
        )
    }

    private fun setEndDateStatus(isEnable: Boolean) {
        val thinTextColors = if (isEnable) ColorUtils.shared.queryThemeHeaderTextColor(context) else ColorUtils.shared.getColor(context, R.color.Color_Gray_5D)
        val textColors = if (isEnable) ColorUtils.shared.getColor(context, R.color.COLOR_Main_Blue_Text) else ColorUtils.shared.getColor(context, R.color.Color_Gray_5D)
        findViewById<ThemeTextView>(R.id.endDateTitleView).setTextColor(thinTextColors)
        findViewById<ThemeTextView>(R.id.endDateView).setTextColor(textColors)
        findViewById<ThemeImageView>(R.id.endDateIconView).setColorFilter(
                PorterDuffColorFilter(
                        textColors,
                        android.graphics.PorterDuff.Mode.SRC_IN
                )
        )
    }
}
