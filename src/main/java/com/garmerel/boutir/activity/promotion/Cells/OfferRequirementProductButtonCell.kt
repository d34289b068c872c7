/*
 * Row with a title label and an edit button; the button shows the model's value as its text and
 * passes taps to buttonCallBack.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.widget.TextView

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel

class OfferRequirementProductButtonCell(val data: OfferRequirementCellModel) : SimpleCell<OfferRequirementCellModel>(data) {

    var buttonCallBack: (() -> Unit)? = null
    override fun getLayoutRes(): Int {
        return R.layout.cell_offer_requirement_product_button
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // Value and title go to different views here: value labels the button and title labels the
        // row.
        holder.containerView.findViewById<TextView>(R.id.editProductButton).text = data.value
        holder.containerView.findViewById<TextView>(R.id.editProductTitle).text = data.title
        // Setting this on every bind replaces any listener left from an earlier cell on a recycled
        // view.
        holder.containerView.findViewById<TextView>(R.id.editProductButton).setOnClickListener {
            buttonCallBack?.invoke()
        }
    }
}
