/*
 * Binds one SSMProduct into a list row. The nested item supplies the thumbnail image and the
 * title. The outer product supplies the view count, the checkout count and the index, each shown
 * as text.
 */
package com.garmerel.boutir.activity.product

import android.content.Context
import android.view.View

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.model.SSMProduct
import com.garmerel.boutir.utils.ImageUtils

import kotlinx.android.synthetic.main.cell_ssm_product.view.*

class SSMProductCell(data: SSMProduct) : SimpleCell<SSMProduct>(data) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

        val imgUrl = item.item.image

        with(holder.containerView) {
            ImageUtils.load(imgUrl, productImageView, ImageUtils.ImageType.thumbnail)
                productTitleTextView.text = item.item.title
            productViewCountTextView.text = item.viewCount.toString()
            productCheckoutCountTextView.text = item.checkoutCount.toString()
            productIndexTextView.text = item.index.toString()
            // The checkout count base view is set GONE on every bind, whatever count was written
            // above.
            productCheckoutCountBaseView.visibility=View.GONE
        }
    }

    override fun getLayoutRes(): Int = R.layout.cell_ssm_product
}
