/*
 * Shows one product name string in a single label, with no callbacks and no state beyond that
 * string.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.widget.TextView

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R

class OfferRequirementProductNameCell(val data: String) : SimpleCell<String>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_offer_requirement_product_name
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.containerView.findViewById<TextView>(R.id.productNameView).text = data
    }
}
