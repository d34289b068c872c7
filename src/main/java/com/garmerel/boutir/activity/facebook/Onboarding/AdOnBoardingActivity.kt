/*
 * Shows a paged introduction to Facebook or Google ads, chosen by an intent extra. It then sends
 * the user either to credit top-up or straight to ad creation. The pager gets its pages from
 * itemArray and its holders from onBoardingAdapter, keyed by each model's intro type. The credit
 * page's holder writes the user's chosen amount tier into changeAmountType. A page-change callback
 * shows the button row only on the last page. Both buttons call FinishActivityManager for
 * PromotionNewActivityV2 before starting the next screen.
 */
package com.garmerel.boutir.activity.facebook.Onboarding

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.credit.TopUpCreditActivity
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.activity.facebook.FaceBookAd.CreateFBAdTypeMenuActivity
import com.garmerel.boutir.activity.facebook.Onboarding.Models.AdOnBoardModel
import com.garmerel.boutir.activity.facebook.Onboarding.Models.AdonboardingType
import com.garmerel.boutir.activity.facebook.Onboarding.Models.ChangeTopUpAmountType
import com.garmerel.boutir.activity.facebook.Onboarding.Models.OnBoardIntroType
import com.garmerel.boutir.activity.facebook.Onboarding.adapter.FacebookIntroChooseViewHolder
import com.garmerel.boutir.activity.facebook.Onboarding.adapter.FacebookIntroCreditViewHolder
import com.garmerel.boutir.activity.facebook.Onboarding.adapter.FacebookIntroDefaultViewHolder
import com.garmerel.boutir.activity.google.CreateGoogleAdActivity
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder

import org.jetbrains.anko.startActivity

class AdOnBoardingActivity : BasicActivity() {

    private lateinit var viewPagerHorizontal : BannerViewPager<AdOnBoardModel, BaseViewHolder<AdOnBoardModel>>
    /**
     * This is the amount tier the top-up button sends. It starts at medium and changes only when
     * the credit page's holder fires selectBusinessCallback, so a user who never picks a tier
     * sends the medium amount.
     */
    var changeAmountType = ChangeTopUpAmountType.medium
    /**
     * Parsed once from the "AdonboardingTypeKey" extra. A missing extra means facebook, while a
     * string matching no AdonboardingType name makes valueOf throw.
     */
    private val onBoardingType by lazy {
        intent.getStringExtra("AdonboardingTypeKey")?.let { AdonboardingType.valueOf(it) } ?: AdonboardingType.facebook
    }

    override fun setLayout(): Int? = R.layout.activity_on_boarding
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        findViewById<ConstraintLayout>(R.id.onBoardingRootView).setBackgroundResource(R.color.facebook_card_view_bg)
        findViewById<ThemeButton>(R.id.createCampaignButton).setText(R.string.TXT_Facebook_Ad_Onboarding_Topup_Credit_Now)
        findViewById<AppCompatButton>(R.id.skipButton).setText(R.string.TXT_APP_Later)
        findViewById<AppCompatButton>(R.id.skipButton).setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Main_Blue_Text))
        findViewById<BannerViewPager<AdOnBoardModel,BaseViewHolder<AdOnBoardModel>>>(R.id.newFeatureViewPager).apply {
            viewPagerHorizontal = this as BannerViewPager<AdOnBoardModel, BaseViewHolder<AdOnBoardModel>>
            // Looping is off, so the last page ends the sequence instead of wrapping back to the
            // first.
            setCanLoop(false)
                .setIndicatorMargin(0, 0, 0, 100)
                .setIndicatorSliderGap(10)
                .setIndicatorSlideMode(2)
                .setIndicatorSliderColor(
                    ColorUtils.shared.getColor(this@AdOnBoardingActivity, R.color.greyAA),
                    ColorUtils.shared.queryThemePrimaryColor(
                        this@AdOnBoardingActivity
                    )
                )
                .setAdapter(onBoardingAdapter)
                .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageSelected(position: Int) {
                        super.onPageSelected(position)
                        // Only the final page shows the button row and hides the indicator. With
                        // four items, position 3 does this, and positions 0 to 2 hide the buttons
                        // again, so swiping back undoes it. An empty itemArray gives -1 here,
                        // which no position matches.
                        if (position == itemArray.size - 1) {
                            this@AdOnBoardingActivity.findViewById<ThemeLinearLayout>(R.id.buttonContainerView).visibility = View.VISIBLE
                            this@AdOnBoardingActivity.findViewById<BannerViewPager<AdOnBoardModel,BaseViewHolder<AdOnBoardModel>>>(R.id.newFeatureViewPager).setIndicatorVisibility(View.GONE)
                        } else {
                            this@AdOnBoardingActivity.findViewById<ThemeLinearLayout>(R.id.buttonContainerView).visibility = View.GONE
                            this@AdOnBoardingActivity.findViewById<BannerViewPager<AdOnBoardModel,BaseViewHolder<AdOnBoardModel>>>(R.id.newFeatureViewPager).setIndicatorVisibility(View.VISIBLE)
                        }
                    }
                })
                .create(itemArray)
        }
    }

    private fun initEvent() {
        findViewById<ThemeButton>(R.id.createCampaignButton).setOnClickListener {
            // Sent as the "TopUpCreditActivityKey" extra. Facebook maps to the onBoardingFB
            // identifier, and every other type maps to onBoardingGoogle.
            val from = if (onBoardingType == AdonboardingType.facebook) FBESettingEnterPageType.onBoardingFB.identifier else FBESettingEnterPageType.onBoardingGoogle.identifier

            // promotion
            FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
            startActivity<TopUpCreditActivity>(
                "TopUpCreditActivityKey" to from,
                "TopUpAmountKey" to changeAmountType.getBusinessAmount(App.me.account?.currency ?: CurrencyType.HKD.currencyName)
            )
        }

        findViewById<AppCompatButton>(R.id.skipButton).setOnClickListener {
            // promotion
            FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
            // Skipping goes straight to ad creation for the same platform, without a top-up.
            if (onBoardingType == AdonboardingType.facebook) {
                startActivity<CreateFBAdTypeMenuActivity>()
            } else {
                startActivity<CreateGoogleAdActivity>()
            }
        }
    }

    /**
     * This is a plain property, not lazy, so it exists once the activity is constructed and is
     * ready when initCommon passes it to the pager.
     */
    private val onBoardingAdapter : BaseBannerAdapter<AdOnBoardModel, BaseViewHolder<AdOnBoardModel>> =
        object : BaseBannerAdapter<AdOnBoardModel, BaseViewHolder<AdOnBoardModel>>() {
            // The model's intro type identifier is used as the view type. createViewHolder and
            // getLayoutId must map the same identifiers to a matching holder and layout.
            override fun getViewType(position: Int): Int {
                return mList[position].introType.identifier
            }

            override fun createViewHolder(itemView: View?, viewType: Int): BaseViewHolder<AdOnBoardModel> {
                return if (viewType == OnBoardIntroType.creation.identifier || viewType == OnBoardIntroType.performance.identifier) {
                    FacebookIntroDefaultViewHolder(itemView!!)
                } else if (viewType == OnBoardIntroType.choose.identifier) {
                    FacebookIntroChooseViewHolder(itemView!!)
                } else {
                    // Every identifier other than creation, performance and choose gets the credit
                    // holder here and the credit layout in getLayoutId.
                    FacebookIntroCreditViewHolder(itemView!!).apply {
                        // Writes the picked tier into the activity field that the top-up button
                        // reads when it is tapped.
                        selectBusinessCallback = {
                            changeAmountType = it
                        } }
                }
            }

            override fun getLayoutId(viewType: Int): Int {
                return if (viewType == OnBoardIntroType.creation.identifier || viewType == OnBoardIntroType.performance.identifier) {
                    R.layout.view_facebook_intro_default
                } else if (viewType == OnBoardIntroType.choose.identifier) {
                    R.layout.view_facebook_intro_choose
                } else {
                    R.layout.view_facebook_intro_credit
                }
            }

            override fun onBind(holder: BaseViewHolder<AdOnBoardModel>?, data: AdOnBoardModel?, position: Int, pageSize: Int) {
                holder?.bindData(data,position,pageSize)
            }

        }

    /**
     * Lazy because it depends on onBoardingType, which reads the launching intent. Facebook gets
     * the Facebook intro pages, and every other type gets the Google ones.
     */
    private val itemArray: List<AdOnBoardModel> by lazy {
        if (onBoardingType == AdonboardingType.facebook)
            AdOnBoardModel.createIntroModels()
        else
            AdOnBoardModel.createGoogleIntroModels()
    }
}
