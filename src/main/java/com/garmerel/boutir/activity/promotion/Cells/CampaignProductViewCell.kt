/*
 * Binds a ProductOptionCellModel as a product row with a photo, title and one action button
 * labelled from btnTitle. A button tap calls buttonCallBack with no position or data, so the owner
 * must know which row it set the callback on.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.ProductOptionCellModel
import com.garmerel.boutir.utils.ImageUtils

import kotlinx.android.synthetic.main.cell_campaign_product_view.view.*

class CampaignProductViewCell(val data: ProductOptionCellModel) : SimpleCell<ProductOptionCellModel>(data) {
    var buttonCallBack: (() -> Unit) ? = null
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // For a null or empty imageUrl the load is skipped, and this bind leaves photoView as it
        // is.
        if (!data.imageUrl.isNullOrEmpty()) {
            ImageUtils.load(data.imageUrl, holder.containerView.photoView, ImageUtils.ImageType.raw)
        }
        holder.apply {
            containerView.productNameView.text = data.title
            containerView.buttonView.text = data.btnTitle
            containerView.buttonView.setOnClickListener {
                buttonCallBack?.invoke()
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_campaign_product_view
    }
}
