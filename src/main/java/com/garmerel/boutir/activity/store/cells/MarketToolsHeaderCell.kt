/*
 * Binds a data-less header row (the cell's item is Unit) in a SimpleCell list: each bind hides the
 * welcome label and the message title and sets the marketing-tools title.
 */
package com.garmerel.boutir.activity.store.cells

import android.content.Context
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.cell_homepage_market_tool_header.view.*

class MarketToolsHeaderCell(val data: Unit) : SimpleCell<Unit>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_homepage_market_tool_header
    }

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        // The cast throws if the holder is not a LayoutContainer, and each !! throws if
        // containerView is null.
        val h = holder as LayoutContainer
        h.containerView!!.welcomeBackLabel.visibility = View.GONE
        h.containerView!!.storeHeaderTitleView.text =
            context.getString(R.string.TXT_HomePage_Marking_Tools_Title)
        h.containerView!!.storeHeaderMessageTitleView.visibility = View.GONE
    }
}
