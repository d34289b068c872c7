/*
 * Binds an order-history summary row by copying four entries from the item's string map into their
 * text views.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R

import kotlinx.android.synthetic.main.cell_member_order_history_result.view.*

class PeopleMemberOrderHistoryResultCell(data: PeopleMemberOrderHistoryResult)
    : SimpleCell<PeopleMemberOrderHistoryResult>(data) {

    override fun getLayoutRes() = R.layout.cell_member_order_history_result

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // The keys must match exactly. A missing key yields null, which the TextView shows as
        // empty text.
        holder.containerView.totalOrderCountView.text = item["totalOrder"]
        holder.containerView.totalSpendingView.text = item["totalSpending"]
        holder.containerView.netSpendingView.text = item["netSpending"]
        holder.containerView.shippingView.text = item["totalShipping"]
    }
}
