/*
 * Draws an order status banner from an OrderStateModel held in subContent. The banner has a
 * background colour, an optional message, an optional action button with an optional leading icon,
 * and optional text colours. A value of -1 in title, subContent or leftIcon marks that part as
 * absent. Unlike the other order cells, nothing is reset first, so a subContent of any other type
 * leaves the views unchanged.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.order.models.OrderCellLayoutModel
import com.garmerel.boutir.activity.order.models.OrderStateModel
import kotlinx.android.extensions.LayoutContainer

class OrderDetailStateCell: SimpleCell<OrderCellLayoutModel> {

    /**
     * Invoked by the action button. It is read at tap time, so it can be assigned after binding.
     */
    var callBack: (() -> Unit)? = null

    constructor(data: OrderCellLayoutModel) : super(data)

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        (item.subContent as? OrderStateModel)?.let {state ->
            val containerView = (holder as LayoutContainer).containerView!!

            // background
            containerView.findViewById<LinearLayout>(R.id.orderStateLayout).setBackgroundColor(
                    ContextCompat.getColor(context, state.bgDrawable))

            // title holds a string resource id, and -1 hides the message.
            if (state.title != -1) {
                containerView.findViewById<AppCompatTextView>(R.id.orderStateMsg).visibility = View.VISIBLE
                containerView.findViewById<AppCompatTextView>(R.id.orderStateMsg).text = context.getString(state.title)
            } else {
                containerView.findViewById<AppCompatTextView>(R.id.orderStateMsg).visibility = View.GONE
            }

            // subContent here holds the button label's string resource id, and -1 hides the
            // button.
            if (state.subContent != -1) {
                containerView.findViewById<AppCompatButton>(R.id.completeOrderButton).visibility = View.VISIBLE
                containerView.findViewById<AppCompatButton>(R.id.completeOrderButton).text = context.getString(state.subContent)
            } else {
                containerView.findViewById<AppCompatButton>(R.id.completeOrderButton).visibility = View.GONE
            }

            // action
            containerView.findViewById<AppCompatButton>(R.id.completeOrderButton).setOnClickListener {
                callBack?.invoke()
            }

            // ui
            if(state.leftIcon != -1){
                // leftIcon only decides whether an icon is drawn. The drawable itself is always
                // icon_order_view. Bounds are set to its minimum size because setCompoundDrawables
                // draws with the bounds as given.
                val img = ContextCompat.getDrawable(context, R.drawable.icon_order_view).apply {
                    if (this != null) setBounds( 0, 0, minimumWidth, minimumHeight )
                }
                containerView.findViewById<AppCompatButton>(R.id.completeOrderButton).setCompoundDrawables(img, null, null, null)
            }


            // Text colours are changed only when easyParcelModel is present. Both values are
            // colour resource ids.
            state.easyParcelModel?.let { easyParcelModel ->
                containerView.findViewById<AppCompatTextView>(R.id.orderStateMsg).setTextColor(ContextCompat.getColor(context, easyParcelModel.titleColor))
                containerView.findViewById<AppCompatButton>(R.id.completeOrderButton).setTextColor(ContextCompat.getColor(context, easyParcelModel.subTitleColor))
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_order_state
    }
}
