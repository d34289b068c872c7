/*
 * Renders a fixed product-group summary row whose item is untyped. The title and text size are
 * constant, the right-hand text is hidden on every bind, and only an Int item produces a subtitle,
 * read as the number of selected product groups.
 */
package com.garmerel.boutir.activity.google.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden

import kotlinx.android.synthetic.main.cell_create_ad_selected_category.*

class CreateAdProductGroupCell (data: Any) : SimpleCell<Any>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_create_ad_selected_category
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.rightTextView.setHidden(true)
        holder.titleTextView.text = context.getString(R.string.TXT_Google_Ad_Setting_Detail_Confirm_Select_Product_Group_Title)
        holder.titleTextView.setTextSize(16f)

        // Any item that is not an Int leaves the subtitle text unwritten by this bind.
        if(item is Int) {
            val count = item as Int
            // The localized template goes to inject with a map from "count" to the count as a
            // string; for example, 3 is passed as "3".
            holder.subTitleTextView.text = context.getString(R.string.TXT_MULTIPLE_SELECT_SELECTED).inject(hashMapOf("count" to count.toString()))
        }
    }
}
