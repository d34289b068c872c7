/*
 * Shows a single text taken from the model's title string resource id. When the id is -1 the text
 * is blanked, so a reused holder shows no stale label.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.order.models.OrderCellLayoutModel
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.cell_order_detail_edit_receiver.*

class OrderDetailEditReceiverCell(data: OrderCellLayoutModel) : SimpleCell<OrderCellLayoutModel>(data) {
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val layoutContainer = holder as LayoutContainer
        // Only exactly -1 counts as no title; every other value is passed to getString.
        if (item.title!=-1){
            layoutContainer.editReceiverView.text = context.getString(item.title)
        }else{
            layoutContainer.editReceiverView.text = ""
        }
    }

    override fun getLayoutRes(): Int  = R.layout.cell_order_detail_edit_receiver
}
