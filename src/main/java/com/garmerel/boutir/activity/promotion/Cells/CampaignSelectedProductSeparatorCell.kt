/*
 * Binds an OfferRequirementCellModel as a separator row whose only content is its title text.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.view.View

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel

import kotlinx.android.synthetic.main.cell_campaign_selected_prodcut_separator.view.*

class CampaignSelectedProductSeparatorCell(val data: OfferRequirementCellModel) : SimpleCell<OfferRequirementCellModel>(data) {
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.apply {
            containerView.titleView.text = data.title
            // A null or empty title sets the view to GONE so it takes no space; any other title
            // sets it back to VISIBLE, so a recycled row shows the right state.
            containerView.titleView.visibility = if (data.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_campaign_selected_prodcut_separator
    }
}
