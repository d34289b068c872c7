/*
 * Binds a cart-item row with the product thumbnail, title, quantity and a line of its chosen
 * options.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.model.SSMCartItem
import com.garmerel.boutir.utils.ImageUtils

import kotlinx.android.synthetic.main.view_people_member_details_product.view.*

class PeopleMemberProductCell(data: SSMCartItem)
    : SimpleCell<SSMCartItem>(data) {

    override fun getLayoutRes() = R.layout.view_people_member_details_product

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

        val quantity = item.quantity
        // Falls back to an empty URL when the product has no images.
        val imageUrl = item.data.images?.firstOrNull() ?: ""

        // Image view.
        ImageUtils.load(
            url = imageUrl,
            imageView = holder.containerView.productImageView,
            type = ImageUtils.ImageType.thumbnail
        )

        // Product name.
        holder.containerView.productNameView.text = item.data.itemTitle

        // Quantity.
        holder.containerView.quantityView.text = quantity.toString()

        // Product option.
        item.iteOptions?.let {
            // Each non-empty dimension list gives a "key : value" pair from its first and last
            // elements, and pairs are joined with " | ". For example,
            // [["Color","Red"],["Size","M"]] gives "Color : Red | Size : M". A one-element list
            // shows its element as both key and value.
            var optionText = ""
            it.dimension_values
                .filter { dimensions -> dimensions.isNotEmpty() }
                .forEach { dimensions ->
                    val key = dimensions.first()
                    val value = dimensions.last()
                    optionText = if (optionText.isEmpty()) "$key : $value" else "$optionText | $key : $value"
            }
            // The text is assigned only when iteOptions is non-null; otherwise the view keeps
            // whatever it showed before.
            holder.containerView.productItemOption.text = optionText.ifEmpty { "" }
        }
    }
}
