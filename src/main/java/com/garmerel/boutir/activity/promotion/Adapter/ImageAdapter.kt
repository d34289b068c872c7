/*
 * Shows CampaignOnBoardModel items as pages of a banner view. Each page inflates image_layout and
 * gets an ImageViewHolder, and onBind hands the item to that holder's bindData.
 */
package com.garmerel.boutir.activity.promotion.Adapter

import android.view.View
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.CampaignOnBoardModel
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder

class ImageAdapter : BaseBannerAdapter<CampaignOnBoardModel, BaseViewHolder<CampaignOnBoardModel>>() {
    override fun createViewHolder(itemView: View?, viewType: Int): BaseViewHolder<CampaignOnBoardModel> {
        // itemView is asserted non-null, so a null view throws here.
        return ImageViewHolder(itemView!!)
    }

    override fun onBind(holder: BaseViewHolder<CampaignOnBoardModel>?, data: CampaignOnBoardModel?, position: Int, pageSize: Int) {
        holder?.bindData(data, position, pageSize)
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.image_layout
    }
}
