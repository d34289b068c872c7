/*
 * Renders an order's amount section as a title, a message, an optional bottom divider and one
 * inflated row for each enjoyed offer. The cell's subContent is cast to a discount detail model.
 * When subContent is null or of another type, both titles go blank and no offer rows are added.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.order.models.OrderCellLayoutModel
import com.garmerel.boutir.activity.order.models.OrderDetailDiscountDetailModel
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.cell_order_amount_detail.*
import kotlinx.android.synthetic.main.widget_order_amount_detail.view.*

class OrderAmountDetailCell(data: OrderCellLayoutModel) : SimpleCell<OrderCellLayoutModel>(data) {
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val subData = item.subContent as? OrderDetailDiscountDetailModel
        val layoutContainer = holder as LayoutContainer
        layoutContainer.bottomLine.visibility = if (item.hasBottomLine) View.VISIBLE else View.GONE
        layoutContainer.totalAmountTitleView.text = subData?.sectionTitle ?: ""
        layoutContainer.totalAmountTitle.text = subData?.sectionMsg ?: ""
        // Holders are reused across binds, so rows from an earlier bind are removed first;
        // otherwise offer rows would pile up.
        if (layoutContainer.discountDetailView.childCount > 0) {
            layoutContainer.discountDetailView.removeAllViews()
        }
        subData?.offerEnjoyedArray?.forEach {
            // Inflating with attachToRoot false lets the parent supply layout params, and the
            // addView call below attaches the row exactly once.
            val discountView = LayoutInflater.from(context)
                    .inflate( R.layout.widget_order_amount_detail,
                            layoutContainer.discountDetailView, false)
            // An empty offer title falls back to the localized offer-enjoyed text.
            discountView.titleLabel.text = "• " + (if (it.title.isEmpty()) context.getString(R.string.TXT_Order_Detail_Offer_Enjoyed) else it.title)
            discountView.messageLabel.text = it.message
            layoutContainer.discountDetailView.addView(discountView)
        }
    }

    override fun getLayoutRes(): Int  = R.layout.cell_order_amount_detail
}
