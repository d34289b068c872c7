/*
 * Binds a title and message row from a Pair held in subContent. Both texts are cleared and the
 * divider is set from hasBottomLine before the data is read, so a recycled holder shows nothing
 * stale.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.order.models.OrderCellLayoutModel
import com.garmerel.boutir.widget.theme.ThemeTextView
import kotlinx.android.extensions.LayoutContainer

class OrderDetailSubInfoCell: SimpleCell<OrderCellLayoutModel> {

    constructor(data: OrderCellLayoutModel) : super(data)

    override fun onBindViewHolder(holder: SimpleViewHolder,
                                  position: Int,
                                  context: Context,
                                  payload: Any?) {

        val containerView = (holder as LayoutContainer).containerView!!

        // reset view
        containerView.findViewById<AppCompatTextView>(R.id.cellTitleView).text = ""
        containerView.findViewById<ThemeTextView>(R.id.cellMessageView).text = ""
        // The divider depends only on the layout model, so it is applied even when subContent is
        // not a Pair.
        containerView.findViewById<View>(R.id.bottomLine).visibility =  if(item.hasBottomLine) View.VISIBLE else View.GONE


        (item.subContent as? Pair<*, *>)?.let { data ->
            containerView.findViewById<AppCompatTextView>(R.id.cellTitleView).text = data.first as? String ?: ""
            // A second element that is null or not a String shows empty text, as the first element
            // does for the title.
            containerView.findViewById<ThemeTextView>(R.id.cellMessageView).text = data.second as? String ?: ""
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_order_detail_sub_info
    }
}
