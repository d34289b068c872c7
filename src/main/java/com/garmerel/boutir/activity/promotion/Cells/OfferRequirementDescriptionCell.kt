/*
 * Shows the model's title in one description label, parsed as HTML so markup such as bold tags is
 * drawn as styling rather than shown as text.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.text.Html
import android.widget.TextView

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel

class OfferRequirementDescriptionCell(val data: OfferRequirementCellModel) : SimpleCell<OfferRequirementCellModel>(data) {
    override fun getLayoutRes(): Int {
        return R.layout.cell_offer_requirement
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // The title is parsed again on every bind, so a changed title appears after a rebind.
        holder.containerView.findViewById<TextView>(R.id.descLabelView).text = Html.fromHtml(data.title)
    }
}
