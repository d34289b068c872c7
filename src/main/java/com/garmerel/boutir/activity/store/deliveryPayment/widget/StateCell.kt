/*
 * Binds a StateModel into the cell_select_item layout as a selectable list row, showing its
 * fullName as the title.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.widget

import android.content.Context
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.model.StateModel
import kotlinx.android.synthetic.main.cell_select_item.*

class StateCell(data: StateModel) : SimpleCell<StateModel>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_select_item
    }

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        holder.tv_title.text = item.fullName
        // The selection marker uses GONE rather than INVISIBLE, so an unselected row reserves no
        // space for it.
        if (item.isSelected) {
            holder.selectView.visibility = View.VISIBLE
        } else {
            holder.selectView.visibility = View.GONE
        }
    }

}
