/*
 * Shows one banner item by loading its imageRes with Glide into the page's icon view.
 */
package com.garmerel.boutir.activity.promotion.Adapter

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.CampaignOnBoardModel
import com.zhpan.bannerview.BaseViewHolder

class ImageViewHolder(itemView: View) : BaseViewHolder<CampaignOnBoardModel>(itemView) {
    override fun bindData(data: CampaignOnBoardModel?, position: Int, pageSize: Int) {
        val imageView: ImageView? = findView(R.id.icon)
        // A null item leaves the view as it is, while a missing icon view throws at the !!
        // assertion.
        data?.let { Glide.with(itemView).load(it.imageRes).into(imageView!!) }
    }
}
