/*
 * Binds an Int count into a rounded button cell. The count is appended in parentheses to the
 * localized all-reviews label, and the button is painted with the theme primary color.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context
import android.graphics.drawable.GradientDrawable
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.list_button.*

class AllReviewsCell(data: Int) : SimpleCell<Int>(data) {
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val layoutContainer = holder as LayoutContainer
        // With item 12, the text becomes the label followed by "( 12 )".
        layoutContainer.listBtn.text = context.getString(R.string.TXT_REVIEW_All_Reviews)+"( "+item+" )"
        val shape = GradientDrawable()
        shape.cornerRadius = 60f
        shape.setColor(ColorUtils.shared.queryThemePrimaryColor(context))
        layoutContainer.listBtn.background = shape
    }

    override fun getLayoutRes(): Int = R.layout.list_button
}
