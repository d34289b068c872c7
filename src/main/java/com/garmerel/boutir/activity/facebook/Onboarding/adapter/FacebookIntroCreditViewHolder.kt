/*
 * Binds the top-up step of the onboarding pager, where the user picks one of three amounts: small,
 * medium or larget. Each bindData call builds a fresh ViewHolder of the needed views and paints
 * the page for its onBoardType. It then marks the amount preselected in the model, writes each
 * amount's price label in the account's currency and attaches click listeners. A click runs
 * updateUI to move the highlight, then reports the chosen amount through selectBusinessCallback,
 * which the owner sets.
 */
package com.garmerel.boutir.activity.facebook.Onboarding.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.Onboarding.Models.AdOnBoardModel
import com.garmerel.boutir.activity.facebook.Onboarding.Models.AdonboardingType
import com.garmerel.boutir.activity.facebook.Onboarding.Models.ChangeTopUpAmountType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.Toolbox
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.setFilterColor
import com.zhpan.bannerview.BaseViewHolder

class FacebookIntroCreditViewHolder(itemView: View) : BaseViewHolder<AdOnBoardModel>(itemView) {
    // Views of the intro image and the three top-up amount choices
    class ViewHolder {
        lateinit var introImageView: AppCompatImageView
        lateinit var smallCheckImage: AppCompatImageView
        lateinit var mediumCheckImage: AppCompatImageView
        lateinit var largerCheckImage: AppCompatImageView
        lateinit var chooseSmallView: ConstraintLayout
        lateinit var chooseMediumView: ConstraintLayout
        lateinit var chooseLargerView: ConstraintLayout
    }

    /**
     * Set by the owner of this holder; when null, clicks still move the highlight but no one is
     * told of the choice.
     */
    var selectBusinessCallback: ((ChangeTopUpAmountType) -> Unit)? = null
    override fun bindData(data: AdOnBoardModel?, position: Int, pageSize: Int) {
        // A null model matches no case and takes the green branch, which also sets the bottom
        // description text.
        when (data?.onBoardType) {
            AdonboardingType.facebook -> {
                itemView.setBackgroundResource(R.color.facebook_card_view_bg)
            }

            else -> {
                itemView.setBackgroundResource(R.color.google_intro_green)
                setTextColor(R.id.titleTv, ColorUtils.shared.getColor(itemView.context, R.color.google_intro_green))
                setText(R.id.bottomDescView, R.string.TXT_Promotion_Google_Ad_Onboarding_4_4_Desc)

            }
        }



        // Built anew on every bind; the click listeners below capture this instance, so they act
        // on the views found in the latest bind.
        val viewHolder = ViewHolder().apply {
            introImageView = findView(R.id.introImageView)
            smallCheckImage = findView(R.id.chooseSmallImageView)
            mediumCheckImage = findView(R.id.chooseMediumImageView)
            largerCheckImage = findView(R.id.chooseLargerImageView)

            chooseSmallView = findView(R.id.chooseSmallView)
            chooseMediumView = findView(R.id.chooseMediumView)
            chooseLargerView = findView(R.id.chooseLargerView)
        }

        data?.apply { setText(R.id.titleTv, this.title) }
        data?.apply { setText(R.id.subTitleTv, this.subTitle) }




        data?.apply {
            this.introImage?.apply { Glide.with(itemView).load(this).into(viewHolder.introImageView) }
        }

        // Enterprise accounts get setFilterColor applied to the three check images; other accounts
        // keep them as drawn.
        if (App.me.isEnterpriseUser()) {
            viewHolder.smallCheckImage.setFilterColor(Toolbox.appContext)
            viewHolder.mediumCheckImage.setFilterColor(Toolbox.appContext)
            viewHolder.largerCheckImage.setFilterColor(Toolbox.appContext)
        }
        data?.apply {
            // Marks the model's stored amount; with no chooseBusiness, this bind leaves the checks
            // and row backgrounds as they were.
            this.chooseBusiness?.apply {
                updateUI(viewHolder, this)
            }
        }
        // Falls back to the HKD currency name when there is no account or the account has no
        // currency.
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        // The label is the currency, a space, then getFormattedPrice applied to the amount joined
        // with its unit text. For currency "HKD" it reads "HKD " followed by that formatted
        // result.
        setText(
                R.id.smallSubTitleView,
                currency + " " + (ChangeTopUpAmountType.small.getBusinessAmount(currency).toString() + ChangeTopUpAmountType.small.getUnitText(currency)).getFormattedPrice()
        )
        setText(
                R.id.mediumSubTitleView,
                currency + " " + (ChangeTopUpAmountType.medium.getBusinessAmount(currency).toString() + ChangeTopUpAmountType.medium.getUnitText(currency)).getFormattedPrice()
        )
        setText(
                R.id.largerSubTitleView,
                currency + " " + (ChangeTopUpAmountType.larget.getBusinessAmount(currency).toString() + ChangeTopUpAmountType.larget.getUnitText(currency)).getFormattedPrice()
        )

        // Each bind replaces the previous listener. The highlight is updated before the callback,
        // so the page already shows the choice when the owner reacts.
        findView<ConstraintLayout>(R.id.chooseSmallView).setOnClickListener {
            updateUI(viewHolder, ChangeTopUpAmountType.small)
            selectBusinessCallback?.invoke(ChangeTopUpAmountType.small)
        }
        findView<ConstraintLayout>(R.id.chooseMediumView).setOnClickListener {
            updateUI(viewHolder, ChangeTopUpAmountType.medium)
            selectBusinessCallback?.invoke(ChangeTopUpAmountType.medium)
        }
        findView<ConstraintLayout>(R.id.chooseLargerView).setOnClickListener {
            updateUI(viewHolder, ChangeTopUpAmountType.larget)
            selectBusinessCallback?.invoke(ChangeTopUpAmountType.larget)
        }
    }

    /**
     * Keeps exactly one choice marked. The chosen check image is VISIBLE and the other two are
     * INVISIBLE, which keeps their space so the rows do not shift. The chosen row gets the grey
     * background and the others go white.
     */
    private fun updateUI(viewHolder: ViewHolder, chooseBusiness: ChangeTopUpAmountType) {
        when (chooseBusiness) {
            ChangeTopUpAmountType.small -> {
                viewHolder.smallCheckImage.visibility = View.VISIBLE
                viewHolder.mediumCheckImage.visibility = View.INVISIBLE
                viewHolder.largerCheckImage.visibility = View.INVISIBLE
                viewHolder.chooseSmallView.setBackgroundResource(R.color.COLOR_Main_Grey_EC)
                viewHolder.chooseMediumView.setBackgroundResource(R.color.white)
                viewHolder.chooseLargerView.setBackgroundResource(R.color.white)
            }
            ChangeTopUpAmountType.medium -> {
                viewHolder.smallCheckImage.visibility = View.INVISIBLE
                viewHolder.mediumCheckImage.visibility = View.VISIBLE
                viewHolder.largerCheckImage.visibility = View.INVISIBLE
                viewHolder.chooseSmallView.setBackgroundResource(R.color.white)
                viewHolder.chooseMediumView.setBackgroundResource(R.color.COLOR_Main_Grey_EC)
                viewHolder.chooseLargerView.setBackgroundResource(R.color.white)
            }
            else -> {
                viewHolder.smallCheckImage.visibility = View.INVISIBLE
                viewHolder.mediumCheckImage.visibility = View.INVISIBLE
                viewHolder.largerCheckImage.visibility = View.VISIBLE
                viewHolder.chooseSmallView.setBackgroundResource(R.color.white)
                viewHolder.chooseMediumView.setBackgroundResource(R.color.white)
                viewHolder.chooseLargerView.setBackgroundResource(R.color.COLOR_Main_Grey_EC)
            }
        }
    }

}
