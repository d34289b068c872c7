/*
 * Text header row that shows a string title, with an optional divider line below it.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.view.View

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeTextView

class OfferRequirementTextHeaderView(val data: String): SimpleCell<String>(data) {

    /**
     * Read only at bind time. The default false sets bottomLine to GONE, so it takes no space. Set
     * it before binding, or rebind.
     */
    var showBottomLine: Boolean = false

    override fun getLayoutRes(): Int {
        return R.layout.cell_offer_requirement_text_header
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.containerView.findViewById<ThemeTextView>(R.id.itemNameView).text = data
        holder.containerView.findViewById<View>(R.id.bottomLine).visibility = if(showBottomLine) View.VISIBLE else View.GONE
    }
}
