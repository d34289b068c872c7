/*
 * Shows one tab of a promotion screen. The position argument picks the cards: the ad cards
 * (facebookContainer, googleContainer, creditContainer) or the discount and promo-code cards.
 * onViewCreated first fills every card's text, icon and default visibility. It then wires click
 * handlers and Rx subscriptions that open creation, performance and management screens.
 * couponQuotaRemaining is the shared state here: loadCoupon and the "UpdateCouponCount" bus event
 * write it, and the promo create and view clicks read it to choose between the create screen and
 * an upgrade prompt. Rx subscriptions are handed to addTo, and network loads run as coroutines in
 * the view lifecycle scope.
 */
package com.garmerel.boutir.activity.promotion

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.credit.CreditManagerActivity
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.activity.facebook.FBE.SettingFBEActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.CreateFBAdTypeMenuActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.FacebookAdPerformanceActivity
import com.garmerel.boutir.activity.facebook.ManagerAdAc.ConnectFBCreateAcActivity
import com.garmerel.boutir.activity.facebook.ManagerAdAc.ManagerAdAccountActivity
import com.garmerel.boutir.activity.facebook.Onboarding.AdOnBoardingActivity
import com.garmerel.boutir.activity.facebook.Onboarding.Models.AdonboardingType
import com.garmerel.boutir.activity.google.CreateGoogleAdActivity
import com.garmerel.boutir.activity.google.GoogleAdAccountDetailActivity
import com.garmerel.boutir.activity.google.GoogleAdPerformanceActivity
import com.garmerel.boutir.activity.google.IntroGoogleAdActivity
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.promotion.Campaign.CampaignListActivity
import com.garmerel.boutir.activity.promotion.Campaign.CreateCampaignMenuActivity
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.AdManager
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.isEnablePromoCode
import com.garmerel.boutir.manager.isShopPlanDown
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getCoupons
import com.garmerel.boutir.manager.rx.getSimpleAccountItem
import com.garmerel.boutir.model.Coupon
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.kotlin.subscribeBy
import java.util.HashMap
import kotlinx.android.synthetic.main.fragment_promotion.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

class PromotionNewTabFragment: BasicFragment() {

    companion object {
        /**
         * Bundle key under which getInstance stores the tab index. initCommon reads it through
         * requireArguments, which throws when the fragment has no arguments at all. If arguments
         * exist but lack this key, getInt yields 0, so the ads tab is shown.
         */
        const val ARG_POSITION = "position"

        /**
         * Use this factory rather than the constructor so the position survives re-creation
         * through the arguments Bundle. Position 0 gives the ads tab and 1 gives the discount tab.
         * Any other value leaves card visibility as the layout defines it.
         */
        fun getInstance(position: Int): PromotionNewTabFragment {
            val fragment = PromotionNewTabFragment()
            val args = Bundle()
            args.putInt(ARG_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Copy of the ARG_POSITION argument. It is set in initCommon and drives which cards are shown.
     */
    private var position: Int = 0
    /**
     * Remaining coupon quota. It stays 0 until loadCoupon or the "UpdateCouponCount" event sets
     * it, so a promo create tap before then shows the quota upgrade dialog instead of the create
     * screen.
     */
    var couponQuotaRemaining = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_promotion, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initCommon runs before initEvent, so its default visibilities (hidden view and manager
        // buttons, hidden unread dots) are in place before the subscriptions in initEvent can
        // change them.
        initCommon()
        initEvent()
    }

    private fun initEvent() {
        // Creating an ad on the facebookContainer card goes through checkAndGoCreateAdPage. That
        // path picks onboarding, the type menu or a setup dialog.
        addTo(this.facebookContainer.createView.setOnShakeProofClickListener {
            checkAndGoCreateAdPage()
        })

        addTo(this.facebookContainer.viewButtonView.setOnShakeProofClickListener {
            activity?.startActivity<FacebookAdPerformanceActivity>()
        })

        // google create
        addTo(this.googleContainer.createView.setOnShakeProofClickListener {
            // The Google create flow does not open directly; checkItemCount first fetches the
            // account items over the network and then calls showSetUpGoogleAccountDialog with
            // isCreate left at true.
            checkItemCount()
        })

        // google view
        addTo(this.googleContainer.viewButtonView.setOnShakeProofClickListener {
            // Passing false sends the user to the performance page, unless the account has not
            // finished onboarding; in that case showSetUpGoogleAccountDialog opens the intro
            // screen instead.
            showSetUpGoogleAccountDialog(false)
        })

        // discount create
        addTo(this.discountContainer.createView.setOnShakeProofClickListener {
            // While the shop plan is down, discount creation is blocked and the upgrade prompt
            // shows its default coupon message.
            if (isShopPlanDown()) {
                showUpgradePlanForPromptCodeDialog()
            } else {
                activity?.startActivity<CreateCampaignMenuActivity>()
            }
        })

        // discount view
        addTo(this.discountContainer.viewButtonView.setOnShakeProofClickListener {
            activity?.startActivity<CampaignListActivity>()
        })

        // promo create
        addTo(this.promoContainer.createView.setOnShakeProofClickListener {
            // Creation needs quota left. Both branches start two activities at once: a list screen
            // below and the create screen on top, so pressing back from create lands on the
            // matching list. isEnablePromoCode decides which list and create pair is used, and the
            // remaining quota goes along as the "quota" extra.
            if (couponQuotaRemaining > 0) {
                val intent: Intent
                val cls: Class<*>
                if(ConfigManager.shared.isEnablePromoCode()) {
                    intent = Intent(mActivity, CouponInfoNewActivity::class.java).apply {
                        putExtra("mode", CouponInfoNewActivity.Mode.Create)
                    }
                    cls = NewPromotionListActivity::class.java
                } else {
                    intent = Intent(mActivity, CouponCodeInfoActivity::class.java).apply {
                        putExtra("mode", CouponCodeInfoActivity.Mode.Create)
                    }
                    cls = PromotionListNewActivity::class.java
                }
                intent.putExtra("quota", couponQuotaRemaining)
                mActivity?.startActivities(
                    arrayOf(
                        Intent(mActivity, cls),
                        intent
                    )
                )
            } else {
                // With no quota left, the same upgrade prompt is reused with the quota-specific
                // message instead of the default.
                showUpgradePlanForPromptCodeDialog(R.string.TXT_APP_Promocode_Check_Quota_Tip)
            }
        })

        // promo view
        addTo(this.promoContainer.viewButtonView.setOnShakeProofClickListener {
            // The view button does not check quota. Only the isEnablePromoCode path forwards
            // couponQuotaRemaining as "quota". Both paths log the same tracking event.
            if (ConfigManager.shared.isEnablePromoCode()) {
                (activity as PromotionNewActivityV2?)?.let {
                    it.startActivity<NewPromotionListActivity>("quota" to couponQuotaRemaining)
                    it.setTrackEvent("Home_tap_promotion", "Home_tap_promotion")
                }
            } else {
                (activity as PromotionNewActivityV2?)?.let {
                    it.startActivity<PromotionListNewActivity>()
                    it.setTrackEvent("Home_tap_promotion", "Home_tap_promotion")
                }
            }
        })

        addTo(this.mangeCreditButton.setOnShakeProofClickListener {
            mActivity?.startActivity<CreditManagerActivity>()
        })

        addTo(this.facebookContainer.managerContainer.setOnShakeProofClickListener {
            mActivity?.startActivity<ManagerAdAccountActivity>()
        })

        // google manager
        addTo(this.googleContainer.managerContainer.setOnShakeProofClickListener {
            mActivity?.startActivity<GoogleAdAccountDetailActivity>()
        })

        // 监听 广告充值的 余额变化
        addTo(App.me.rxAccountCreditModel
            .subscribe({
                // The balance label falls back to the HKD currency name when the account has none
                // and to "0.00" when no amount is present. Example: currency "HKD" and a formatted
                // amount "12.50" give "HKD $ 12.50".
                val currency  = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                val cash = it.value?.creditModel?.amount?.getFormattedPrice() ?: "0.00"
                this.ad_Credit_Balance.text = "$currency $ $cash"


            }, {
                // Errors are only logged, and only in debug builds. Under RxJava rules the
                // subscription gets no further events after onError, so the balance stops
                // updating.
                val message = "監聽數據異常 -> $it"
                if (AppUtils.shared.isDebug()){
                    Log.i(this::class.java.getSimpleName() , message)
                }
            }))

        // 监听 广告 详情后台更新的 未读标志
        addTo(App.me.rxAdAccountInfo
            .subscribeBy(onError = {
                val message = "讀取 FB Ad Account 信息錯誤 -> $it"
                if (AppUtils.shared.isDebug()) {
                    // Same debug-only logging as the balance stream; after this error the card
                    // visibility stops following account changes.
                    Log.i(this::class.java.getSimpleName() , message)
                }

            }, onNext = {
                val model = it.value?.adUnReadsModel
                if (model != null) {
                    // The unread dot shows when any of ongoing, scheduled or finished is true.
                    // Null and false both count as not unread: (null, false, true) shows the dot,
                    // while (null, false, false) hides it. When the unread model is null, the dot
                    // keeps its previous state. Below, the view and manager buttons are shown only
                    // while an ad account exists.
                    val unreadHint =  listOf(model.ongoing, model.scheduled, model.finished).firstOrNull { it == true } ?: false
                    this.facebookContainer.unreadDotImageView.setHidden(!unreadHint)
                }
                this.facebookContainer.viewButtonView.setHidden(it.value?.adAccount == null)

                this.facebookContainer.managerContainer.setHidden(it.value?.adAccount == null)
            }))

        // 监听 google 详情页后台更新的未读标志
        addTo(App.me.rxGoogleAdAccountInfo
            .subscribeBy(onError = {
                val message = "讀取 Google Ad Account 信息錯誤 -> $it"
                if (AppUtils.shared.isDebug()) {
                    // Debug-only logging, as for the facebookContainer stream.
                    Log.i(this.javaClass.simpleName , message)
                }
            }, onNext = {
                val model = it.value?.adUnReadsModel
                if (model != null) {
                    // Same any-true rule as the facebookContainer card. The Google view and
                    // manager buttons are likewise hidden while adAccount is null.
                    val unreadHint = listOf(model.ongoing, model.scheduled, model.finished).firstOrNull { it == true }
                        ?: false
                    googleContainer.unreadDotImageView.setHidden(!unreadHint)
                }
                googleContainer.viewButtonView.setHidden(it.value?.adAccount == null)
                googleContainer.managerContainer.setHidden(it.value?.adAccount == null)
            })
            )


    }

    private fun initCommon() {

        // Manager buttons start hidden on every card. Only the two ad-account subscriptions in
        // initEvent can reveal them; nothing here shows them on the discount or promo cards.
        facebookContainer.managerContainer.visibility = View.GONE
        //FaceBook Ad
        facebookContainer.titleView.text = getString(R.string.TXT_Promotion_Facebook_Ad_Title)
        facebookContainer.descView.text = getString(R.string.TXT_Promotion_Advertising_Facebook_Advertising_Desc)
        facebookContainer.rightTopImageView.setImageResource(R.drawable.facebook)
        // The performance button stays hidden until the ad account subscription reports an
        // account.
        facebookContainer.viewButtonView.visibility = View.GONE
        facebookContainer.viewText.text = getString(R.string.TXT_Promotion_Advertising_View_Performance)
        facebookContainer.unreadDotImageView.visibility = View.GONE

        googleContainer.managerContainer.visibility = View.GONE
        //Google Shopping
        googleContainer.titleView.text = getString(R.string.TXT_Promotion_Google_Shopping_Title)
        googleContainer.descView.text = getString(R.string.TXT_Promotion_Google_Shopping_Desc)
        googleContainer.rightTopImageView.setImageResource(R.drawable.icon_google_shopping)
        googleContainer.viewButtonView.visibility = View.GONE
        googleContainer.viewText.text = getString(R.string.TXT_Promotion_Advertising_View_Performance)
        googleContainer.unreadDotImageView.visibility = View.GONE

        //Discount
        discountContainer.managerContainer.visibility = View.GONE
        discountContainer.titleView.text = getString(R.string.TXT_Promotion_Discount_Title)
        discountContainer.descView.text = getString(R.string.TXT_Promotion_Discount_Desc)
        discountContainer.rightTopImageView.setImageResource(R.drawable.discount)
        discountContainer.viewText.text = getString(R.string.TXT_APP_View)
        discountContainer.unreadDotImageView.visibility = View.GONE

        //Promo
        promoContainer.managerContainer.visibility = View.GONE
        promoContainer.titleView.text = getString(R.string.TXT_Promotion_Promo_Code_Title)
        promoContainer.descView.text = getString(R.string.TXT_PROMO_DESCRIPTION)
        promoContainer.rightTopImageView.setImageResource(R.drawable.code)
        promoContainer.viewText.text = getString(R.string.TXT_APP_View)
        promoContainer.unreadDotImageView.visibility = View.GONE

        // Read here rather than in onCreate, because initCommon is the first place the value is
        // needed.
        position = requireArguments().getInt(ARG_POSITION)

        // There is no else branch. Positions other than 0 and 1 keep the layout's own visibilities
        // and never load coupons.
        when (position) {
            0 -> { // Ads
                facebookContainer.visibility = View.VISIBLE
                googleContainer.visibility = View.VISIBLE
                discountContainer.visibility = View.GONE
                promoContainer.visibility = View.GONE
                creditContainer.visibility = View.VISIBLE
            }

            1 -> { // Discount
                facebookContainer.visibility = View.GONE
                googleContainer.visibility = View.GONE
                discountContainer.visibility = View.VISIBLE
                promoContainer.visibility = View.VISIBLE
                creditContainer.visibility = View.GONE

                // Only the discount tab fetches coupons, so on the ads tab couponQuotaRemaining
                // changes only through the bus event.
                loadCoupon()
            }
        }

        // Resets both labels to plain "View". The promo label is later replaced with a count by
        // bindActiveCoupon or the bus event, whichever runs last.
        promoContainer.viewText.text = getString(R.string.TXT_APP_View)
        discountContainer.viewText.text = getString(R.string.TXT_APP_View)

        // Observed with the fragment as lifecycle owner. A missing or non-Int quotaRemaining
        // leaves the quota unchanged. A missing totalCouponCount counts as 0 and resets the label.
        // Example: {quotaRemaining=3, totalCouponCount=5} sets the quota to 3 and fills the count
        // text with "5".
        LiveEventBus.get("UpdateCouponCount", HashMap::class.java)
            .observe(this) {
                (it["quotaRemaining"] as? Int)?.let {
                    couponQuotaRemaining = it
                }

                (it["totalCouponCount"] as? Int ?: 0).let {
                    if (it > 0) {
                        promoContainer.viewText.text =
                            getString(R.string.TXT_Promotion_Promo_Code_View_Count)
                                .inject(hashMapOf("count" to it.toString()))
                    } else {
                        promoContainer.viewText.text = getString(R.string.TXT_APP_View)
                    }
                }
            }
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>> facebook <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    private fun checkAndGoCreateAdPage() {
        // isCreateFBAd splits the flow: when set, the user goes to onboarding or the ad type menu,
        // and otherwise to the setup dialog.
        if (AdManager.shared.isCreateFBAd) {
            checkOpenOnBoardingPage()
        } else {
            openSetFBDialog()
        }
    }

    private fun openSetFBDialog() {
        // Returns silently when the fragment has no activity, so no dialog is built without a
        // context.
        val ctx = mActivity ?: return

        // The custom layout provides the setUpNowView and laterView buttons; the dialog is
        // dismissed before any navigation.
        val dialog = MaterialDialog.Builder(ctx).customView(R.layout.view_fb_onboarding_setup_dialog, false).build()
        val setUpNowView = dialog.view.findViewById<ThemeTextView>(R.id.setUpNowView)
        setUpNowView.setOnClickListener {
            dialog.dismiss()
            // hasBeenSet chooses the target screen, ConnectFBCreateAcActivity or
            // SettingFBEActivity, and each uses its own extra key. In both, the enter type is
            // createAdFB when hasFBAdAccount is true and onBoardingFB otherwise.
            if (AdManager.shared.hasBeenSet) {
                val enterType = if(AdManager.shared.hasFBAdAccount) FBESettingEnterPageType.createAdFB.name else FBESettingEnterPageType.onBoardingFB.name
                ctx.startActivity<ConnectFBCreateAcActivity>(
                    "ConnectFBCreateAcActivityKey" to enterType
                )

            } else {
                val enterType = if(AdManager.shared.hasFBAdAccount) FBESettingEnterPageType.createAdFB.name else FBESettingEnterPageType.onBoardingFB.name
                ctx.startActivity<SettingFBEActivity>(
                    "SettingEnterPageTypeKey" to enterType
                )
            }
        }

        val laterView = dialog.view.findViewById<ThemeTextView>(R.id.laterView)
        laterView.setOnClickListener {
            // Later only closes the dialog; no state changes, so the next tap shows the dialog
            // again.
            return@setOnClickListener dialog.dismiss()
        }

        dialog.show()
    }

    /** 判断 是否需要 显示 onBoarding 页面 */
    private fun checkOpenOnBoardingPage() {
        // A stored false means onboarding has not been shown yet. The flag is saved as true before
        // navigating, so the onboarding page opens once and later taps go straight to
        // CreateFBAdTypeMenuActivity.
        val isFirstOpen = PreferencesManager.shared.readBooleanData("IsFirstOpenAdOnBoarding")
        if (!isFirstOpen) {
            PreferencesManager.shared.saveDefaultData("IsFirstOpenAdOnBoarding", true)
            activity?.startActivity<AdOnBoardingActivity>()

        } else {
            activity?.startActivity<CreateFBAdTypeMenuActivity>()
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>> facebook <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    // >>>>>>>>>>>>>>>>>>>>>>>>>>> google <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    private fun showSetUpGoogleAccountDialog(isCreate:Boolean=true) {
        // Only an explicit false opens the intro. A null account makes the comparison false, so
        // the flow falls through to the create or performance branches.
        if (App.me.account?.isFinishGoogleOnBoard == false) {
            mActivity?.startActivity<IntroGoogleAdActivity>()
        } else {
            if(isCreate){
                // When isFirstTimeStart is true, the onboarding screen opens with the Google type
                // identifier; otherwise the create screen opens directly.
                if(GoogleAdCreateRepository.shared.isFirstTimeStart){
                    mActivity?.startActivity<AdOnBoardingActivity>(
                        "AdonboardingTypeKey" to AdonboardingType.google.identifier)
                    GoogleAdCreateRepository.shared.isFirstTimeStart = true
                }else {
                    mActivity?.startActivity<CreateGoogleAdActivity>()
                }
            }else {
                mActivity?.startActivity<GoogleAdPerformanceActivity>()
            }
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>> google <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    // >>>>>>>>>>>>>>>>>>>>>>>>>>> for promptly <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    private fun loadCoupon() {
        // Tied to the view lifecycle, so the load is cancelled when the view is destroyed and
        // never binds to views that no longer exist.
        viewLifecycleOwner.lifecycleScope.launch {
            flow {
                // getCoupons returns a pair: a non-null second is thrown into catch, otherwise
                // first is emitted. flowOn(Dispatchers.IO) moves only this block to IO; onStart,
                // catch and collect stay on the launching context.
                RxServiceFactory.shared.getCoupons(1000)
                    .let {
                        if (it.second != null) {
                            throw it.second!!
                        } else {
                            emit(it.first)
                        }
                    }
            }.flowOn(Dispatchers.IO)
                .onStart {
                    hideKB()
                    showLoading()
                }.catch {
                    hideLoading()
                    // Loading is hidden on every error, but a dialog appears only when the
                    // exception carries a message.
                    it.message?.let { showMessageDialog(it) }
                }.collect {
                    // The result is a triple of quota, active coupons and expired coupons. A null
                    // result gives quota 0 and empty lists, and bindActiveCoupon then shows plain
                    // "View".
                    couponQuotaRemaining = it?.first ?: 0
                    val coupons = it?.second ?: listOf()
                    val couponsExpired = it?.third ?: listOf()
                    bindActiveCoupon(coupons, couponsExpired)
                    hideLoading()
                }
        }
    }

    fun bindActiveCoupon(activeCoupons: List<Coupon>?, inactiveCoupons: List<Coupon>?) {

        // Active and inactive coupons are counted together, with null lists counting as 0.
        // Example: 2 active and 3 expired give 5, shown through the count string; 0 shows plain
        // "View".
        val totalCouponCount = (activeCoupons?.size ?: 0) + (inactiveCoupons?.size ?: 0)
        if (totalCouponCount > 0) {
            promoContainer.viewText.text =
                getString(R.string.TXT_Promotion_Promo_Code_View_Count)
                    .inject(hashMapOf("count" to totalCouponCount.toString()))
        } else {
            promoContainer.viewText.text = getString(R.string.TXT_APP_View)
        }
    }

    /**
     * 检查 商品的个数 后再进入 google 广告流程
     */
    private fun checkItemCount() {
        viewLifecycleOwner.lifecycleScope.launch {
            flow{
                // A response with a throwable is rethrown so catch hides loading and shows its
                // message.
                val response = RxServiceFactory.shared.getSimpleAccountItem()
                if (response.throwable != null) {
                    throw response.throwable
                } else {
                    val results = response.results
                    emit(results.size >= 0)
                }
            }.flowOn(Dispatchers.IO)
                .onStart {
                    hideKB()
                    showLoading()
                }.catch {
                    hideLoading()
                    it.message?.let { it -> showMessageDialog(it) }
                }.collect {
                    // Loading is hidden before any navigation or dialog so the spinner never stays
                    // over the next screen.
                    hideLoading()
                    if (it) {
                        showSetUpGoogleAccountDialog()
                    } else {
                        showMessageDialog(R.string.TXT_Promotion_Google_Check_Product_Count)
                    }
                }
        }


    }

    /**
     * 显示升级提示
     * @param messageId R.string.TXT_POMOTION_More_Coupon_Msg
     */
    private fun showUpgradePlanForPromptCodeDialog(messageId: Int = R.string.TXT_POMOTION_More_Coupon_Msg) {
        (activity as? PromotionNewActivityV2)?.let { ctx ->
            ctx.showMessageDialog(
                R.string.TXT_SUBSCRIPTION_Upgrade,
                R.string.TXT_APP_Later,
                messageId
            ) { result ->
                if (result) {
                    // Confirming opens the subscription page; messageId only changes the body
                    // text, and it defaults to the coupon message. The dialog is shown only when
                    // the host activity is a PromotionNewActivityV2.
                    ctx.startActivity<SubscriptionWebActivity>()
                }
                // Both tracking events fire whichever button was chosen, after any navigation has
                // started.
                ctx.setTrackEvent("Promotion_tap_upgrade", "Promotion_tap_upgrade")
                ctx.setTrackEvent("Subscription", "TabUpgradeFBPixel")
            }
        }
    }

    // >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> for promptly <<<<<<<<<<<<<<<<<<<<<<<<<<<

}
