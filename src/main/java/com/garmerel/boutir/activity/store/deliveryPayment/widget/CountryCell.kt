/*
 * Binds one CountryModel into a cell_select_item row that CountryBottomSheet shows. The title
 * shows fullName, and the selectView mark is visible only when isSelected is true.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.widget

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.model.CountryModel

class CountryCell(country: CountryModel) : SimpleCell<CountryModel>(country) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.containerView!!.findViewById<TextView>(R.id.tv_title).text = item.fullName

        // Both branches set visibility because rows are recycled, and a row reused from a selected
        // item would otherwise keep its mark.
        if (item.isSelected) {
            holder.containerView!!.findViewById<ImageView>(R.id.selectView).visibility = View.VISIBLE
        } else {
            holder.containerView!!.findViewById<ImageView>(R.id.selectView).visibility = View.GONE
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_select_item
    }
}
