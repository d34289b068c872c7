/*
 * Binds one onboarding pager page from an AdOnBoardModel. The model's onBoardType picks the page's
 * colors and tick icons, and the model fills in the title, subtitle and intro image. The banner
 * library's BaseViewHolder calls bindData for each page it shows. The findView, setText,
 * setTextColor and setImageResource helpers used here come from that base class.
 */
package com.garmerel.boutir.activity.facebook.Onboarding.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.Onboarding.Models.AdOnBoardModel
import com.garmerel.boutir.activity.facebook.Onboarding.Models.AdonboardingType
import com.garmerel.boutir.utils.ColorUtils
import com.zhpan.bannerview.BaseViewHolder

class FacebookIntroChooseViewHolder(itemView: View) : BaseViewHolder<AdOnBoardModel>(itemView) {

    override fun bindData(data: AdOnBoardModel?, position: Int, pageSize: Int) {
        val introImageView = findView<AppCompatImageView>(R.id.introImageView)
        // A null model also fails this check, so it falls to the green branch below.
        if (data?.onBoardType == AdonboardingType.facebook) {
            itemView.setBackgroundResource(R.color.facebook_card_view_bg)
            setTextColor(R.id.titleTv, ColorUtils.shared.getColor(itemView.context, R.color.facebook_card_view_bg))
            setTextColor(R.id.subTitleTv, ColorUtils.shared.getColor(itemView.context, R.color.facebook_card_view_bg))
        } else {
            itemView.setBackgroundResource(R.color.google_intro_green)
            setTextColor(R.id.titleTv, ColorUtils.shared.getColor(itemView.context, R.color.google_intro_green))
            setTextColor(R.id.subTitleTv, ColorUtils.shared.getColor(itemView.context, R.color.google_intro_green))
            // The seven tick images are replaced only on this branch; the facebook branch leaves
            // them as they already are.
            setImageResource(R.id.choose1View, R.drawable.icon_tick_google)
            setImageResource(R.id.choose2View, R.drawable.icon_tick_google)
            setImageResource(R.id.choose3View, R.drawable.icon_tick_google)
            setImageResource(R.id.choose4View, R.drawable.icon_tick_google)
            setImageResource(R.id.choose5View, R.drawable.icon_tick_google)
            setImageResource(R.id.choose6View, R.drawable.icon_tick_google)
            setImageResource(R.id.choose7View, R.drawable.icon_tick_google)
        }

        data?.apply { setText(R.id.titleTv, this.title) }
        data?.apply { setText(R.id.subTitleTv, this.subTitle) }
        // Glide is called only when the model has an intro image; otherwise the image view keeps
        // whatever it showed before.
        data?.apply {
            this.introImage?.apply { Glide.with(itemView).load(this).into(introImageView) }
        }
    }
}
