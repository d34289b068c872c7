/*
 * Shows the result screen after a credit top-up and picks the next screen from a page type and an
 * amount read lazily from the launching intent. onBindView fills the success text, sets up the
 * buttons for the page type and requests an account credit update. The main button goes through
 * createNowAction, while the later button and the back key go through confirmBack. Both call
 * FinishActivityManager to unwind to an earlier screen, and some routes then open a new ad
 * creation screen.
 */
package com.garmerel.boutir.activity.credit

import android.os.Bundle
import android.view.View
import com.jakewharton.rxbinding4.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.activity.facebook.FaceBookAd.CreateFBAdTypeMenuActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.FacebookAdPerformanceActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.SettingFacebookAdActivity
import com.garmerel.boutir.activity.google.CreateGoogleAdActivity
import com.garmerel.boutir.activity.google.GoogleAdPerformanceActivity
import com.garmerel.boutir.activity.google.SettingAdDetailActivity
import com.garmerel.boutir.activity.google.SettingBudgetDurationActivity
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject
import kotlinx.android.synthetic.main.activity_top_up_success.*
import org.jetbrains.anko.startActivity

class TopUpSuccessActivity : BasicActivity() {

    /**
     * Enum valueOf needs the extra to match a constant name exactly, so an unknown string throws
     * on first read; a missing extra falls back to the manager identifier.
     */
    private val enterPageType by lazy {
        FBESettingEnterPageType.valueOf(intent.getStringExtra("TopUpCreditSuccessKey")
                ?: FBESettingEnterPageType.manager.identifier)
    }

    /**
     * A missing extra gives 0, which is then shown as the amount.
     */
    private val topUpAmount by lazy {
        intent.getIntExtra("TopUpCreditAmountKey", 0)
    }

    override fun setLayout(): Int? {
        return R.layout.activity_top_up_success
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        // The currency falls back to HKD when there is no account or it has no currency, and the
        // amount goes through getFormattedPrice before filling the template.
        successLabel.text = getString(R.string.TXT_Promotion_Credit_Topup_Success_Total_Amount).inject(hashMapOf("currency" to currency, "amount" to topUpAmount.getFormattedPrice()))

        // For the four create and extend ad types the main button reads Done and the later button
        // is hidden, leaving the main button and the back key as the only exits.
        if (enterPageType == FBESettingEnterPageType.extendAdFB || enterPageType == FBESettingEnterPageType.createAdFB || enterPageType == FBESettingEnterPageType.extendAdGoogle || enterPageType == FBESettingEnterPageType.createAdGoogle) {
            createNewButton.text = getString(R.string.TXT_APP_Done)
            createLaterButton.visibility = View.GONE
        } else {
            createNewButton.text = getString(R.string.TXT_Facebook_Connect_Account_Creating_Ad_Title)
        }

        // Runs on every bind, so a recreated activity requests the credit update again.
        App.me.onUpdateAccountCredit()
    }

    private fun initEvent() {
        createLaterButton.clicks().subscribe { confirmBack() }.addTo()

        createNewButton.clicks().subscribe { createNowAction() }.addTo()
    }

    /**
     * Each type names the screen to unwind to; onboarding and performance list types then start
     * their platform's ad creation screen, and types without a case go to PromotionNewActivityV2.
     */
    private fun createNowAction() {
        when (enterPageType) {
            FBESettingEnterPageType.manager -> {
                // Same event and target as the manager case in confirmBack, so every exit behaves
                // alike for this type.
                LiveEventBus.get(topUpRefreshCreditKey, Boolean::class.java).post(true)
                FinishActivityManager.shared.finishTargetAfterActivity(CreditManagerActivity::class.java)
            }
            FBESettingEnterPageType.onBoardingFB -> {
                FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
                startActivity<CreateFBAdTypeMenuActivity>()
            }
            FBESettingEnterPageType.extendAdFB -> {
                FinishActivityManager.shared.finishTargetAfterActivity(SettingBudgetDurationActivity::class.java)
            }
            FBESettingEnterPageType.performanceListFB -> {
                FinishActivityManager.shared.finishTargetAfterActivity(FacebookAdPerformanceActivity::class.java)
                startActivity<CreateFBAdTypeMenuActivity>()
            }
            FBESettingEnterPageType.createAdFB -> {
                FinishActivityManager.shared.finishTargetAfterActivity(SettingFacebookAdActivity::class.java)
            }
            FBESettingEnterPageType.onBoardingGoogle -> {
                FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
                startActivity<CreateGoogleAdActivity>()
            }
            FBESettingEnterPageType.createAdGoogle -> {
                FinishActivityManager.shared.finishTargetAfterActivity(SettingAdDetailActivity::class.java)
            }
            FBESettingEnterPageType.extendAdGoogle -> {
                FinishActivityManager.shared.finishTargetAfterActivity(SettingBudgetDurationActivity::class.java)
            }
            FBESettingEnterPageType.performanceListGoogle -> {
                FinishActivityManager.shared.finishTargetAfterActivity(GoogleAdPerformanceActivity::class.java)
                startActivity<CreateGoogleAdActivity>()
            }
            else -> {
                FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
            }
        }
    }

    /**
     * Only the manager type differs, so in the create and extend ad types the back key unwinds to
     * PromotionNewActivityV2 rather than the ad screen that Done returns to.
     */
    private fun confirmBack() {
        when (enterPageType) {
            FBESettingEnterPageType.manager -> {
                LiveEventBus.get(topUpRefreshCreditKey, Boolean::class.java).post(true)
                FinishActivityManager.shared.finishTargetAfterActivity(CreditManagerActivity::class.java)
            }
            else -> {
                FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
            }
        }
    }
}
