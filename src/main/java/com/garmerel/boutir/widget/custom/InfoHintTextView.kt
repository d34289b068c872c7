/*
 * Renders a title row with an info button and an optional right arrow. It is configured from XML
 * attributes in init and later through its properties. Each property setter writes straight into
 * the inflated child views, which are looked up on every access rather than cached. Init applies
 * title before titleColor because the color setter recolors whatever text is currently showing.
 */
package com.garmerel.boutir.widget.custom

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.garmerel.boutir.R

class InfoHintTextView @JvmOverloads constructor(context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * No backing field: the text view itself holds the title. Assigning it replaces any colored
     * span with plain text.
     */
    var title: String
        set(value) = contentView.setText(value)
        get() = contentView.text.toString()
    var titleColor: Int = -1
        set(value) {
            if (value != -1) {
                // Wraps the current title in one color span covering its full length, so set title
                // first; -1 skips recoloring.
                val spannableString = SpannableString(title)

                val highlightColor = ForegroundColorSpan(value)
                spannableString.setSpan(
                    highlightColor,
                    0,
                    spannableString.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                val writable = SpannedString(spannableString)

                contentView.setText(writable)
            }
        }
    /**
     * Property initializers store straight into backing fields without running setters, so no view
     * is touched before init inflates the layout.
     */
    var showRightIcon: Boolean = true
        set(value) {
            field = value
            // GONE also frees the arrow's layout space.
            arrowImageView.visibility = if (value) View.VISIBLE else View.GONE
        }
    var rightIcon: Int = R.drawable.as_btn_arrow
        set(value) {
            if (value != -1) {
                arrowImageView.setImageResource(value)
            }
        }
    var titleRightIcon: Int = R.drawable.icon_info
        set(value) {
            if (value != -1) {
                getInfoButton().setImageResource(value)
            }
        }
    
    init {
        LayoutInflater.from(context).inflate(R.layout.view_info_hint, this, true)

        val typed = context.obtainStyledAttributes(attrs, R.styleable.ViewInfoHintLayout)

        val title = typed.getString(R.styleable.ViewInfoHintLayout_title)
        title?.let {
            this.title = it
        }
        this.titleColor = typed.getColor(R.styleable.ViewInfoHintLayout_title_color, -1)
        this.showRightIcon = typed.getBoolean(R.styleable.ViewInfoHintLayout_show_right_icon, true)
        // Missing icon attributes fall back to the same drawables as the property initializers, so
        // both setters always receive a real id here.
        this.rightIcon = typed.getResourceId(R.styleable.ViewInfoHintLayout_right_icon, R.drawable.as_btn_arrow)
        this.titleRightIcon = typed.getResourceId(R.styleable.ViewInfoHintLayout_title_right_icon, R.drawable.icon_info)
        typed.recycle()
    }

    fun getInfoButton() = findViewById<AppCompatImageButton>(R.id.titleRightIconView)

    val contentView get() = findViewById<AppCompatTextView>(R.id.titleView)
    val arrowImageView get() = findViewById<AppCompatImageView>(R.id.rightArrowView)

}
