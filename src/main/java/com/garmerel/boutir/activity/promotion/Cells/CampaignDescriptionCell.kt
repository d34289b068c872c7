/*
 * Shows a single campaign description string as one text row in a list, using the
 * cell_campaign_description layout.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R

import kotlinx.android.synthetic.main.cell_campaign_description.view.*

class CampaignDescriptionCell(data: String) : SimpleCell<String>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_campaign_description
    }

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        holder.containerView.descriptionTextView.text = item
    }
}
