/*
 * Supplies a list cell that only inflates the store hint layout; it carries no data and its bind
 * step sets nothing.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R

class OrderListStoreHintCell(data: Unit) : SimpleCell<Unit>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_order_list_store_hint
    }

    override fun onBindViewHolder(viewHolder: SimpleViewHolder, position: Int, context: Context, payloads: Any?) {
    }
}
