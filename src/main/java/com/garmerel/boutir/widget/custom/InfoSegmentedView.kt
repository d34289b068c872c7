/*
 * Shows a title and a content text, plus an optional bottom line, in a LinearLayout, using
 * synthetic accessors generated from widget_shipping_item. Init reads the title, the content and
 * their colors from XML, with the COLOR_Main_Green_Dark resource as the fallback color, then
 * writes them to the child views. The private fields keep only those initial attribute values, and
 * later setter calls change the views directly.
 */
package com.garmerel.boutir.widget.custom

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.garmerel.boutir.R
import kotlinx.android.synthetic.main.widget_shipping_item.view.*

class InfoSegmentedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var title: String? = null
    private var content: String? = null
    private var titleColor: Int = -1
    private var contentColor: Int = -1

    init {
        // Passing a non-null root attaches the layout's children to this view, where the synthetic
        // accessors then find them.
        LayoutInflater.from(context).inflate(R.layout.widget_shipping_item, this)
        val defaultColor = ContextCompat.getColor(context, R.color.COLOR_Main_Green_Dark)

        val attrsArray = context.obtainStyledAttributes(attrs, R.styleable.InfoSegmentedView, )
        title = attrsArray.getString(R.styleable.InfoSegmentedView_ish_title)
        content = attrsArray.getString(R.styleable.InfoSegmentedView_ish_content)
        // Attribute colors are resolved color values and are applied as-is below.
        titleColor = attrsArray.getColor(R.styleable.InfoSegmentedView_ish_title_color, defaultColor)
        contentColor = attrsArray.getColor(R.styleable.InfoSegmentedView_ish_content_color, defaultColor)
        attrsArray.recycle()

        setTitle(title)
        setContent(content)

        item_weight_based.setTextColor(titleColor)
        item_exact_cost.setTextColor(contentColor)
    }

    fun setTitle(title: String?) {
        // Null or empty titles are ignored and the layout's own text stays, whereas setContent
        // assigns even null.
        if (title?.isNotEmpty() == true) {
            item_weight_based.text = title
        }
    }

    fun setContent(content: String?) {
        item_exact_cost.text = content
    }

    fun showTitleView() {
        item_weight_based.visibility = View.VISIBLE
    }

    fun showContentView() {
        item_exact_cost.visibility = View.VISIBLE
    }

    fun hideTitleView() {
        item_weight_based.visibility = View.GONE
    }

    fun hideContentView() {
        item_exact_cost.visibility = View.GONE
    }

    // Takes a color resource id resolved through ContextCompat, unlike the color values used in
    // init. A raw color value here throws when the resource lookup fails.
    fun setTitleColor(colorRes: Int) {
        item_weight_based.setTextColor(ContextCompat.getColor(context, colorRes))
    }

    fun setContentColor(colorRes: Int) {
        item_exact_cost.setTextColor(ContextCompat.getColor(context, colorRes))
    }

    fun setContentAlignment(gravity: Int) {
        item_exact_cost.gravity = gravity
    }

    fun setTitleAlignment(gravity: Int) {
        item_weight_based.gravity = gravity
    }

    fun showBottomLine() {
        item_bottom_line.visibility = View.VISIBLE
    }

    fun hideBottomLine() {
        item_bottom_line.visibility = View.GONE
    }

    fun setContentLine(maxLines: Int) {
        // Text beyond maxLines is cut with an ellipsis at the end. For example, 2 shows two lines,
        // and the second one ends in an ellipsis if the text overflows.
        item_exact_cost.maxLines = maxLines
        item_exact_cost.ellipsize = TextUtils.TruncateAt.END
    }
}
