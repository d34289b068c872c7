/*
 * Binds an SSMProduct into the top-product row, which shows the nested item's thumbnail and title
 * and the product's view count, but no checkout count or index.
 */
package com.garmerel.boutir.activity.product

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.model.SSMProduct
import com.garmerel.boutir.utils.ImageUtils

import kotlinx.android.synthetic.main.cell_ssm_top_product.view.*

class SSMTopProductCell(data: SSMProduct) : SimpleCell<SSMProduct>(data) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

            val imgUrl = item.item.image

            with(holder.containerView) {
                // The image URL from the nested item is loaded as a thumbnail into the row's image
                // view through ImageUtils.
                ImageUtils.load(imgUrl, productImageView, ImageUtils.ImageType.thumbnail)
                productTitleTextView.text = item.item.title
                productViewCountTextView.text = item.viewCount.toString()
            }
        }

        override fun getLayoutRes(): Int = R.layout.cell_ssm_top_product
    }
