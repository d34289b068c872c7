/*
 * Binds one ordered product row, showing a thumbnail, a title, the quantity, a summary of the
 * options and a price line. subContent must be a Pair whose first element is a String and whose
 * second is a ProductModel. Other shapes of data leave the placeholders set during the reset. The
 * bottom divider is set from hasBottomLine before any content check, so it is applied even to rows
 * that get no content.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.order.models.OrderCellLayoutModel
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.getFormattedPrice
import kotlinx.android.extensions.LayoutContainer

class OrderDetailProductItemCell: SimpleCell<OrderCellLayoutModel> {

    constructor(data: OrderCellLayoutModel) : super(data)

    override fun onBindViewHolder(holder: SimpleViewHolder,
                                  position: Int,
                                  context: Context,
                                  payload: Any?) {

        val containerView = (holder as LayoutContainer).containerView!!

        // reset view
        containerView.findViewById<AppCompatTextView>(R.id.itemNameTextView).text = " "
        // "X 0" uses the same format as the quantity written later, so an unfilled row looks like
        // a row with no selected option.
        containerView.findViewById<AppCompatTextView>(R.id.totalBuyTextView).text = "X 0"
        containerView.findViewById<AppCompatTextView>(R.id.itemOptionTextView).text = " "
        containerView.findViewById<AppCompatTextView>(R.id.totalAmountTextView).text = " "

        // Visibility is set on both branches because a recycled holder may still have the divider
        // from another row.
        if (item.hasBottomLine) {
            containerView.findViewById<View>(R.id.bottomLine).visibility = View.VISIBLE
        } else {
            containerView.findViewById<View>(R.id.bottomLine).visibility = View.GONE
        }

        (item.subContent as? Pair<*, *>)?.let { data ->

            val totalPrice = data.first as String
            (data.second as ProductModel).let { product ->
                val photo = product.itemPhotos.first()
                // itemPhotos must not be empty, because first() throws NoSuchElementException on
                // an empty list.
                ImageUtils.load(photo, containerView.findViewById<AppCompatImageView>(R.id.itemImageView),
                        ImageUtils.ImageType.thumbnail)

                containerView.findViewById<AppCompatTextView>(R.id.itemNameTextView).text = product.itemTitle

                // The quantity comes from the selected option and falls back to 0 when no option
                // is selected.
                val totalBuy = product.selectedItemOption?.option_quantity ?: 0
                containerView.findViewById<AppCompatTextView>(R.id.totalBuyTextView).text = "X $totalBuy"

                // item option view
                var itemOption = ""
                // Each entry with a non-empty key and a non-empty value is joined with " | ". For
                // example, the entries Color→Red, Size→"" and Fit→Slim produce "Color : Red | Fit
                // : Slim". Order follows the map's iteration order, and a null map leaves the text
                // empty.
                product.itemOption?.let { o ->
                    for (key in o.entries) {
                        if (key.key.isNotEmpty() && key.value.isNotEmpty()) {
                            itemOption = if(itemOption.isEmpty()){
                                key.key + " : " + key.value
                            }else{
                                itemOption + " | " + key.key + " : " + key.value
                            }
                        }
                    }
                }
                containerView.findViewById<AppCompatTextView>(R.id.itemOptionTextView).text = itemOption


                // The price line starts from the String in the pair. When an option is selected, a
                // space and the formatted option_price are appended. For example, "Total" becomes
                // "Total " followed by the formatted price.
                var rs = totalPrice
                product.selectedItemOption?.let { option->
                    rs += (" " + getFormattedPrice(option.option_price))
                }
                containerView.findViewById<AppCompatTextView>(R.id.totalAmountTextView).text = rs
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_order_detail_product_item
    }
}
