/*
 * Binds a plain onboarding pager page. The background follows the model's onBoardType, and the
 * title and subtitle come from the model. The model's introType decides which of two image views
 * shows the intro image.
 */
package com.garmerel.boutir.activity.facebook.Onboarding.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import com.bumptech.glide.Glide
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.Onboarding.Models.AdOnBoardModel
import com.garmerel.boutir.activity.facebook.Onboarding.Models.AdonboardingType
import com.garmerel.boutir.activity.facebook.Onboarding.Models.OnBoardIntroType
import com.zhpan.bannerview.BaseViewHolder

class FacebookIntroDefaultViewHolder(itemView: View) : BaseViewHolder<AdOnBoardModel>(itemView) {
    override fun bindData(data: AdOnBoardModel?, position: Int, pageSize: Int) {
        when (data?.onBoardType) {
            AdonboardingType.facebook -> {
                itemView.setBackgroundResource(R.color.facebook_card_view_bg)
            }
            else -> {
                itemView.setBackgroundResource(R.color.google_intro_green)
            }
        }

        val introImageView = findView<AppCompatImageView>(R.id.introImageView)
        val intro1ImageView = findView<AppCompatImageView>(R.id.intro1ImageView)
        data?.apply { setText(R.id.titleTv, this.title) }
        data?.apply { setText(R.id.subTitleTv, this.subTitle) }
        // Only one of the two image views is visible at a time; a null model takes the else branch
        // and shows intro1ImageView.
        when (data?.introType) {
            OnBoardIntroType.creation -> {
                introImageView.isVisible = true
                intro1ImageView.isVisible = false
                // Here the load runs whether or not introImage is null.
                Glide.with(itemView).load(data?.introImage).into(introImageView)
            }
            else -> {
                introImageView.isVisible = false
                intro1ImageView.isVisible = true
                // Glide runs only when there is an intro image; otherwise intro1ImageView keeps
                // whatever it showed before.
                data?.apply {
                    this.introImage?.apply { Glide.with(itemView).load(this).into(intro1ImageView) }
                }
            }
        }
    }
}
