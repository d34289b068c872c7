/*
 * Binds one ProductModel into the list_item row layout of a SimpleRecyclerView cell, filling in
 * the title, a sales and stock summary, the first photo, an average rating, the review count and a
 * draft marker. The stock figure is summed across the product's options, and any option with
 * quantity -1 turns the whole figure into unlimited supply. Rating strings are parsed leniently,
 * so values that fail to parse fall back to zero.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils
import kotlinx.android.synthetic.main.list_item.*

class ReviewFilterProductCell(data: ProductModel) : SimpleCell<ProductModel>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.list_item
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.nameView.text = item.itemTitle
        holder.priceView.setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
        // The price text is cleared in both branches; a product without options also gets empty
        // stats text.
        if(item.itemOptions.size > 0) {
            holder.priceView.text = ""
            var stock: Int = 0
            for (option in item.itemOptions) {
                // A quantity of -1 stops the sum at once, so one unlimited option makes the whole
                // product unlimited: quantities 3, -1, 5 give -1 rather than 7.
                if(option.option_quantity == -1){
                    stock = -1
                    break
                }
                stock += option.option_quantity
            }
            if(stock == -1){
                holder.statView.text = item.numSold.toString() + " " + context.getString(R.string.TXT_ITEM_Item_Sales) + " | " + context.getString(R.string.TXT_ITEM_Item_unlimited_supply)
            } else {
                holder.statView.text = item.numSold.toString() + " " + context.getString(R.string.TXT_ITEM_Item_Sales) + "  | " + stock + " " + context.getString(R.string.TXT_ITEM_Item_stock)
            }
        } else {
            holder.priceView.text = ""
            holder.statView.text = ""
        }

        // Only the first photo is loaded, with "=s200-c" appended to its URL string.
        if (item.itemPhotos.isNotEmpty()) {
            ImageUtils.load(
                item.itemPhotos[0] + "=s200-c",
                holder.imageView,
                ImageUtils.ImageType.raw
            )
        }

        // Strings that are not numeric become 0.0, which leads to the zero rating below.
        val totalRating = item.totalRating.toDoubleOrNull() ?: 0.0
        val numReviews = item.numReviews.toDoubleOrNull() ?: 0.0

        // Both values must be positive, which avoids dividing by zero; a total of 14 over 4
        // reviews shows 3.5.
        if (totalRating > 0 && numReviews > 0) {
            holder.ratingView.rating = (totalRating / numReviews).toFloat()
        } else {
            holder.ratingView.rating = 0f
        }
        // Shows the raw review string rather than the parsed number.
        holder.totalReviewsView.text = "(${item.numReviews})"

        if (!item.isPublished) {
            holder.draftView.visibility = View.VISIBLE
        } else {
            holder.draftView.visibility = View.GONE
        }
    }
}
