/*
 * Builds the store home screen: a list of cells rebuilt from HomePageViewModel's homePageLiveData,
 * a toolbar that slides in once the first cell scrolls far enough up, and a bottom promotion card
 * hidden while scrolling down. Data also arrives through LiveEventBus keys, an RxJava zip of two
 * ad-account streams and sticky EventBus events, which are received only between onStart and
 * onStop. Each rebuild clears the shared cells list and appends cells in a fixed order, header
 * first and tips last. When no account is loaded, several actions wait three seconds and post a
 * sticky event that ends in a forced logout dialog.
 */
package com.garmerel.boutir.activity.store

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.jaychang.srv.kae.SimpleCell
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.HomePageItemType
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.facebook.FBE.SettingFBEActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.FacebookAdPerformanceActivity
import com.garmerel.boutir.activity.facebook.MessengerBot.MessengerBotMenuActivity
import com.garmerel.boutir.activity.facebook.MessengerBot.SetupMessengerBotActivity
import com.garmerel.boutir.activity.google.GoogleAdPerformanceActivity
import com.garmerel.boutir.activity.google.GoogleMCPreviewActivity
import com.garmerel.boutir.activity.google.SetupMerchantCenterBeforeActivity
import com.garmerel.boutir.activity.google.models.AdNotificationModel
import com.garmerel.boutir.activity.launch.LandingNewActivity
import com.garmerel.boutir.activity.people.PendingCartsActivity
import com.garmerel.boutir.activity.product.PopularProductsActivity
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.promotion.Campaign.CampaignListActivity
import com.garmerel.boutir.activity.promotion.Campaign.OnBoardingActivity
import com.garmerel.boutir.activity.promotion.Models.ViewCampaignType
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.activity.store.TierSetting.TierMemberShipActivity
import com.garmerel.boutir.activity.store.TierSetting.TierSettingActivity
import com.garmerel.boutir.activity.store.cells.Callback
import com.garmerel.boutir.activity.store.cells.FireworkCardViewCell
import com.garmerel.boutir.activity.store.cells.HomePageHeaderCell
import com.garmerel.boutir.activity.store.cells.HomePageNewThemeCell
import com.garmerel.boutir.activity.store.cells.HomePageTextHeaderCell
import com.garmerel.boutir.activity.store.cells.HomePageTipCell
import com.garmerel.boutir.activity.store.cells.HomeStatisticalDataCell
import com.garmerel.boutir.activity.store.cells.MarketToolsHeaderCell
import com.garmerel.boutir.activity.store.cells.SettingFBECell
import com.garmerel.boutir.activity.store.firework.FireWorkSetupActivity
import com.garmerel.boutir.activity.store.firework.FireworkTemplateActivity
import com.garmerel.boutir.activity.store.ga.EditGaNewActivity
import com.garmerel.boutir.activity.store.ga.HomePageGoogleAnalyticsCell
import com.garmerel.boutir.activity.store.ga.HomePageLinkGoogleAnalyticsCell
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.Last7DaysPerformance
import com.garmerel.boutir.activity.store.models.MarketToolsType
import com.garmerel.boutir.activity.store.models.MessengerBotResponse
import com.garmerel.boutir.activity.store.models.SocilVistisType
import com.garmerel.boutir.activity.store.models.Sources
import com.garmerel.boutir.activity.store.models.StatisticsModelType
import com.garmerel.boutir.activity.store.models.Visitors
import com.garmerel.boutir.activity.store.viewmodels.HomePageViewModel
import com.garmerel.boutir.activity.store.widget.BottomPromotionCardView
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.AdManager
import com.garmerel.boutir.manager.BranchIOManager
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.isEnableGMCVerifyPhoneInfo
import com.garmerel.boutir.manager.isMessengerBotEnabled
import com.garmerel.boutir.manager.isFreePlan
import com.garmerel.boutir.manager.setEnterPeopleWithHomePage
import com.garmerel.boutir.model.Tip
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.utils.showMessageDialog
import com.garmerel.boutir.utils.showNotCancelDialog
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.MessageBar
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.RefreshRecycleView
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.subscribeBy
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * LiveEventBus key; posting true to it makes the fragment call onRefreshLocalData instead of a
 * full reload.
 */
val refreshLocalHomePageKey = "RefreshLocalHomePageKey"

class HomePageFragment : BasicFragment() {

    /**
     * Inflates page_store, the layout holding the toolbar, message bar, refresh list and promotion
     * card that are looked up by id below.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.page_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initCommon runs before initEvent; both find views through requireView, so neither can
        // run before the view exists.
        initCommon()
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        //Activity 已销毁或正在结束时不处理
        if (mActivity == null || (mActivity?.isDestroyed == true) || mActivity?.isFinishing == true) return

        // Reloads only when the list reports empty, so returning to the tab keeps loaded data
        // instead of fetching again on every resume.
        if (requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).isEmpty()) {
            homePageViewModel.reload()
        }

        // Called on every resume; the onboarding screen it may open is guarded by a stored flag.
        openNewFeature()
    }

    override fun onStart() {
        super.onStart()
        // Registering here delivers any sticky event posted meanwhile, such as the delayed logout
        // dialog event, to the @Subscribe methods below.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the register call in onStart; events posted while stopped reach this fragment
        // only if they are sticky.
        EventBus.getDefault().unregister(this)
    }

    private fun initCommon() {
        // The top message bar starts hidden; the ad-account subscription below decides whether to
        // show it.
        requireView().findViewById<MessageBar>(R.id.topMessageContainer).setHidden(true)

        mActivity?.run {
            // Colors come from the hosting activity's theme, so this block is skipped when
            // mActivity is null.
            requireView().findViewById<NToolbar>(R.id.toolbar).setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))
            requireView().findViewById<FrameLayout>(R.id.frameLayout).setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
            requireView().findViewById<NToolbar>(R.id.toolbar).setSubtitleTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_White))
        }
        // Shows the cached account title and URL at once; homePageLiveData overwrites them after
        // each load, with empty strings when the account is null.
        App.me.account?.let {
            requireView().findViewById<NToolbar>(R.id.toolbar).setTitle(it.storeFullName)
            requireView().findViewById<NToolbar>(R.id.toolbar).setSubtitle(it.storeUrl)
        }
        requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).isHiddenLoadingStatus()
        //监听 FBE section 更新
        LiveEventBus.get("UpdateFBESectionKey", Boolean::class.java).observe(this) {
            // These LiveEventBus keys are observed with the fragment as owner, unlike the
            // view-model LiveData below which use viewLifecycleOwner; all three Boolean keys
            // ignore false.
            if (it) {
                // Appends one FBE cell built from the value updateFBEData returns to the shared
                // cells list.
                bindFBE(homePageViewModel.updateFBEData())
            }
        }
        //监听本地数据刷新
        LiveEventBus.get(refreshLocalHomePageKey, Boolean::class.java).observe(this) {
            if (it) {
                // Refreshes from locally held data, unlike the SyncHomePageData key, which forces
                // a full reload.
                homePageViewModel.onRefreshLocalData()
            }
        }
        //强制刷新
        LiveEventBus.get("SyncHomePageData", Boolean::class.java).observe(this) {
            if (it) {
                homePageViewModel.reload()
            }
        }
        LiveEventBus.get("UpdateMessengerBotResponseKey", MessengerBotResponse::class.java).observe(this)
        {
            // The response is stored in the view model first; the menu screen opens only when it
            // carries a messengerBotModel, and it receives the whole response as an extra.
            homePageViewModel.updateMessengerBot(it)
            //直接打开对应的setting page
            if (it.messengerBotModel != null) {
                mActivity?.startActivity<MessengerBotMenuActivity>("messengerBotResponse" to it)
            }
        }


        //订阅广告当前所拥有的账号
        addTo(Observable.zip(
                arrayListOf(App.me.rxAdAccountInfo, App.me.rxGoogleAdAccountInfo)) {
                    // zip pairs the n-th values of rxAdAccountInfo and rxGoogleAdAccountInfo into
                    // one AdNotificationModel, and skip(1) drops the first pair; each later pair
                    // saves UNREAD_FB_AD and redraws item 0, the header cell that every rebuild
                    // adds first.
                    AdNotificationModel(it)
                }
                .skip(1L)
                .subscribeBy(onError = {
                    val message = "讀取Ad Account 信息錯誤 -> $it"
                    if (AppUtils.shared.isDebug()) {
                        // Errors are logged only in debug builds; either way the zipped stream
                        // ends after an error, so no further account updates arrive.
                        Log.i(HomePageFragment::class.java.simpleName, message)
                    }
                }, onNext = {
                    PreferencesManager.shared.saveDefaultData("UNREAD_FB_AD", it.hasAdUnRead)
                    requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).notifyItemChanged(0)
                    requireView().findViewById<MessageBar>(R.id.topMessageContainer).setHidden(true)
                    if (!requireView().findViewById<MessageBar>(R.id.topMessageContainer).isUserClickHidden && it.influencesCount > 0) {
                        // The bar was just hidden and is shown again only if the user has not
                        // closed it and influencesCount is positive.
                        requireView().findViewById<MessageBar>(R.id.topMessageContainer).setHidden(false)
                        // Example: with influencesCount 3 the reminder string has its num
                        // placeholder replaced by "3".
                        requireView().findViewById<MessageBar>(R.id.topMessageContainer).setText(getString(R.string.TXT_Top_Up_Reminder).inject(hashMapOf("num" to "${it.influencesCount}")))
                    }
                }))

        // Observed with viewLifecycleOwner, so the card follows each newly created view.
        homePageViewModel.showPromotionCardLiveData.observe(viewLifecycleOwner) {
            // The flag is set opposite to the wanted state so that the guard in showPromotionCard
            // or hiddenPromotionCard lets the following call through: data gives false and then
            // show, null gives true and then hide.
            isPromotionCardShown = it == null
            if (it != null) {
                requireView().findViewById<BottomPromotionCardView>(R.id.promotionCardView).setData(it)
                showPromotionCard()
            } else {
                hiddenPromotionCard()
            }
        }
    }

    /**
     * Tracks whether the card is on screen; show and hide both return early when it already
     * matches, so repeated scroll events start no new animation.
     */
    private var isPromotionCardShown = false
    /**
     * Same role for the toolbar, which starts moved off screen above its container.
     */
    private var isToolbarShown = false
    private fun initEvent() {
        // The toolbar's right icon shares the store, the same action the header cell's share
        // callback uses.
        requireView().findViewById<NToolbar>(R.id.toolbar).rightIconView.setOnClickListener {
            onShareStore()
        }

        requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).recyclerView.useLinearVerticalMode()
        //默认隐藏底部按钮
        requireView().findViewById<BottomPromotionCardView>(R.id.promotionCardView).post {
            // Runs after layout so height is known; moves the card down by its height plus 10
            // pixels so it starts out of view, the same offset hiddenPromotionCard animates to.
            requireView().findViewById<BottomPromotionCardView>(R.id.promotionCardView).y += 10 + requireView().findViewById<BottomPromotionCardView>(R.id.promotionCardView).height
        }
        //隐藏顶部导航栏
        if (requireView().findViewById<NToolbar>(R.id.toolbar) != null) {
            // Also posted to wait for a measured height; y = -height places the toolbar just above
            // its container's top edge.
            requireView().findViewById<NToolbar>(R.id.toolbar).post {
                requireView().findViewById<NToolbar>(R.id.toolbar).y = -requireView().findViewById<NToolbar>(R.id.toolbar).height.toFloat()
            }
            // A single listener drives both the toolbar and the promotion card from scroll events.
            requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // findViewByPosition returns null once the first cell is no longer laid out,
                    // and the toolbar then keeps its current state.
                    val topView = recyclerView.layoutManager?.findViewByPosition(0)
                    topView?.let {
                        val bannerTop = it.y
                        // Example: with the first cell's top at -500, -500 <= -450 slides the
                        // toolbar in; scrolling back until the top is -400 slides it out again.
                        // The isToolbarShown checks keep each animation from restarting on every
                        // scroll step.
                        if (!isToolbarShown && (bannerTop <= STORE_BANNER_TOP_OFFSET)) {
                            requireView().findViewById<NToolbar>(R.id.toolbar).visibility = View.VISIBLE
                            // Animating translationY to 0 returns the toolbar to its laid-out
                            // position, since y is its top plus translationY.
                            requireView().findViewById<NToolbar>(R.id.toolbar).animate().translationY(0f).setDuration(ANIMATION_DURATION.toLong()).start()
                            isToolbarShown = true
                        }

                        if (isToolbarShown && (bannerTop > STORE_BANNER_TOP_OFFSET)) {
                            requireView().findViewById<NToolbar>(R.id.toolbar).animate().translationY(-(requireView().findViewById<NToolbar>(R.id.toolbar).height.toFloat())).setDuration(ANIMATION_DURATION.toLong()).start()
                            isToolbarShown = false
                        }

                    }
                    // Negative dy scrolls toward the list top and shows the card, positive dy
                    // hides it, and 0 does nothing; without promotion data neither happens.
                    if (dy < 0) {
                        if (homePageViewModel.showPromotionCardLiveData.value == null) return
                        showPromotionCard()
                    } else if (dy > 0) {
                        if (homePageViewModel.showPromotionCardLiveData.value == null) return
                        hiddenPromotionCard()
                    }
                }
            })
        }

        // Pull to refresh does a full reload; the spinner is hidden when homePageLiveData emits or
        // planLiveData reports a failure.
        requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).getSwipeRefreshView()?.setOnRefreshListener {
            homePageViewModel.reload()
        }

        // Marks the bar as closed by the user so later ad-account updates no longer show it on
        // this view.
        addTo(requireView().findViewById<MessageBar>(R.id.topMessageContainer).rightIconView.setOnShakeProofClickListener {
            requireView().findViewById<MessageBar>(R.id.topMessageContainer).isUserClickHidden = true
            requireView().findViewById<MessageBar>(R.id.topMessageContainer).onHiddenWithAnimator()
        })
        homePageViewModel.planLiveData.observe(viewLifecycleOwner) {
            // Only failures act here, since success is handled by homePageLiveData;
            // showCampaignDetail also posts a failure here when no account exists.
            if (it is Resource.Failure<*>) {
                requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).isHiddenSwipeRefresh()
            }
        }
        homePageViewModel.homePageLiveData.observe(viewLifecycleOwner) {
            requireView().findViewById<NToolbar>(R.id.toolbar).setTitle(it.account?.storeFullName ?: "")
            requireView().findViewById<NToolbar>(R.id.toolbar).setSubtitle(it.account?.storeUrl ?: "")
            // Clearing first makes each emission replace the whole list, including any cell
            // appended earlier by bindFBE through the LiveEventBus key.
            cells.run {
                clear()
                // The header receives account and performance as a pair; either may be null.
                bindHeader(it.account to it.storePerformance)
                // Adds one cell per entry of statisticalDataArray, and none if the performance or
                // the array is null.
                bindStatisticalDataCell(it.storePerformance)
                //不是 Enterprise 用户才处理
                if (App.me.isEnterpriseUser().not()) {
                    // Non-enterprise users get the new-theme cell on the free plan and a GA cell
                    // otherwise.
                    if (isFreePlan()) bindNewThemeCell() else bindGA()
                }
                //不是 Enterprise 用户才处理
                if (it.account?.isEnterpriseUser == false) {
                    // Market tools need account.isEnterpriseUser to be exactly false, so a null
                    // account adds none; cells follow the order of marketToolsData, and unlisted
                    // types add nothing.
                    it.marketToolsData.forEach { model ->
                        when (model.type) {
                            MarketToolsType.header -> {
                                // Only the header cell is added here directly; the other bind
                                // functions append their own cells.
                                add(bindMarketToolHeader())
                            }
                            MarketToolsType.gmc -> {
                                // The GMC error flag needs all three: a non-empty merchant center
                                // id, gmcPhoneVerified exactly false and the config switch on.
                                bindGoogleMerchantCenter(it.getMerchantCenterId(), it.getMerchantCenterId().isNotEmpty() && it.account?.gmcPhoneVerified == false && ConfigManager.shared.isEnableGMCVerifyPhoneInfo())
                            }
                            MarketToolsType.fbe -> {
                                bindFBE(it.getPixelId())
                            }
                            // In the pro environment the cell appears only with the messenger bot
                            // switch on, elsewhere always; content that is not a
                            // MessengerBotResponse is passed as null and still adds a cell.
                            MarketToolsType.fbMessenger -> {
                                //如果是pro环境
                                if (ConfigManager.shared.isProEnvironment) {
                                    //如果messenger bot开关开启了
                                    if (ConfigManager.shared.isMessengerBotEnabled()) {
                                        (model.content as? MessengerBotResponse).let { messengerBotResponse ->
                                            bindFBMessenger(messengerBotResponse)
                                        }
                                    }
                                } else {//非pro环境， 直接显示
                                    (model.content as? MessengerBotResponse).let { messengerBotResponse ->
                                        bindFBMessenger(messengerBotResponse)
                                    }
                                }
                            }
                            MarketToolsType.firework -> {
                                // Firework counts as set up when the account's fireworkUserModel
                                // has a non-empty businessId.
                                bindFirework(it.account?.fireworkUserModel?.businessId.isNullOrEmpty().not())
                            }
                            else -> {

                            }
                        }
                    }
                }
                // Tips are always appended last, after every market tool cell.
                bindTips(it.tips)
            }
            // The rebuilt list is handed to the view, then the pull-to-refresh spinner is stopped.
            requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).setCells(cells, true)
            requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).isHiddenSwipeRefresh()
        }

        // true asks the user whether to import products; the answer is handled by
        // HomePageFragmentProductsUpdatedCallback.
        homePageViewModel.checkProduceLiveData.observe(viewLifecycleOwner) {
            if (it) {
                showMessageDialog(R.string.TXT_home_page_add_product_from_parent_alert_import, R.string.TXT_home_page_add_product_from_parent_alert_later, R.string.TXT_home_page_add_product_from_parent_alert, R.string.TXT_home_page_add_product_from_parent_alert_title, HomePageFragmentProductsUpdatedCallback)
            }
        }
        // Taps on the promotion card go to HomePageFragmentEventActionListener.
        requireView().findViewById<BottomPromotionCardView>(R.id.promotionCardView).didTapCallback = HomePageFragmentEventActionListener
    }

    private fun showPromotionCard() {
        if (isPromotionCardShown) return
        requireView().findViewById<BottomPromotionCardView>(R.id.promotionCardView).visibility = View.VISIBLE
        requireView().findViewById<BottomPromotionCardView>(R.id.promotionCardView).animate().translationY(0f).setDuration(ANIMATION_DURATION.toLong()).start()
        isPromotionCardShown = true
    }

    private fun hiddenPromotionCard() {
        if (isPromotionCardShown == false) return
        // Slides down by height plus 10, matching the starting offset set in initEvent; visibility
        // stays VISIBLE.
        requireView().findViewById<BottomPromotionCardView>(R.id.promotionCardView).animate().translationY(10 + requireView().findViewById<BottomPromotionCardView>(R.id.promotionCardView).height.toFloat()).setDuration(ANIMATION_DURATION.toLong()).start()
        isPromotionCardShown = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onStoreHeaderUpdated(event: EventConstant.StoreHeaderUpdated) {
        // Sticky events stay in EventBus until removed; removing them first keeps them from firing
        // again at the next onStart.
        EventBus.getDefault().removeStickyEvent(event)
        // Header edits only need the locally held data refreshed, not a full reload.
        homePageViewModel.onRefreshLocalData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onHotRefreshHomePage(event: EventConstant.StoreHotRefresh) {
        EventBus.getDefault().removeStickyEvent(event)
        // A hot refresh forces a full reload.
        homePageViewModel.reload()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onStoreGaUpdated(event: EventConstant.StoreGoogleAnalyticsUpdated) {
        EventBus.getDefault().removeStickyEvent(event)
        homePageViewModel.onRefreshLocalData()
    }

    /**
     * Receives the event posted by the delayed runnables that fire three seconds after an action
     * found no account.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun DelayShowErrorDialog(event: EventConstant.HomePageDelayShowDialog) {
        EventBus.getDefault().removeStickyEvent(event)
        requireView().findViewById<RefreshRecycleView>(R.id.refreshContainerView).isHiddenSwipeRefresh(false)
        (requireActivity() as AppCompatActivity).showNotCancelDialog(R.string.TXT_HOME_Subscriptions_Alert_Content) {
            // The dialog cannot be dismissed; its action logs out and starts the landing screen,
            // the two flags clear the task so back cannot return here, and then the host activity
            // finishes.
            App.me.logout()
            val intent = Intent(activity, LandingNewActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            mActivity?.finish()
        }
    }

    //new feature 点击后的通知
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onNewFeatureClickedCallBack(event: EventConstantForStore.NewFeatureClickedCallBack) {
        EventBus.getDefault().removeStickyEvent(event)
        // isCreate picks tier setup versus skip; newFeatureCallBack handles both.
        newFeatureCallBack(event.isCreate)
    }

    /**
     * Opened in the browser by both GA cell variants.
     */
    private val GA_LINK = "http://goo.gl/LA44rr"
    /**
     * Value of the first cell's y at or below which the toolbar slides in; see the scroll
     * listener.
     */
    private val STORE_BANNER_TOP_OFFSET = -450
    /**
     * Duration in milliseconds of the toolbar and promotion card slides.
     */
    private val ANIMATION_DURATION = 300

    /**
     * Shared by every bind function; only the homePageLiveData observer clears it before passing
     * it to setCells.
     */
    private val cells: MutableList<SimpleCell<*>> = ArrayList()

    /**
     * View model provided by Koin and scoped to this fragment.
     */
    private val homePageViewModel: HomePageViewModel by viewModel()

    /**
     * Given to the header cell; its ad-performance methods are also reused by
     * onViewActionCallback.
     */
    private val storeHeaderViewCallBack: Callback = object : Callback {
        override fun shareStore() {
            onShareStore()
        }

        override fun goToEditStorePage() {
            //没有 account 时延迟处理
            if (App.me.account == null) {
                // With no account, the edit page is not opened; after three seconds a sticky event
                // triggers the logout dialog. goToMyPlanPage and goToPromotionPage follow the same
                // pattern.
                Handler(Looper.getMainLooper()).postDelayed(GoToEditStorePageRunnable, 3000)
                return
            }
            App.me.trackingEventGA("Home_tap_store_info", "Home_tap_store_info", null)
            mActivity?.startActivity<StoreEditActivity>()
        }

        override fun goToStorePage() {
            // Does nothing if the account or its storeUrl is null.
            App.me.account?.storeUrl?.let {
                OpenUrlUtils.shared.openBrowser(it)
            }
        }

        override fun goToMyPlanPage() {
            //没有 account 时延迟处理
            if (App.me.account == null) {
                Handler(Looper.getMainLooper()).postDelayed(GoToMyPlanPageRunnable, 3000)
                return
            }
            mActivity?.run {
                BranchIOManager.shared.trackingBranchEvent("tab_subscription_myplan", App.me.getTrackingParams(), null, this)
                this.startActivity<SubscriptionWebActivity>()
            }
        }

        override fun goToPromotionPage() {
            if (App.me.account == null) { //没有 account 时延迟处理
                Handler(Looper.getMainLooper()).postDelayed(GoToPromotionPageRunnable, 3000)
                return
            }
            mActivity?.startActivity<PromotionNewActivityV2>()
        }

        override fun goToTips() {
            OpenUrlUtils.shared.openBrowser("https://shop-tips.example/post/167539371871/tips")
        }

        override fun goFacebookAdPerformance() {
            mActivity?.startActivity<FacebookAdPerformanceActivity>()
        }

        override fun goGoogleAdPerformance() {
            mActivity?.startActivity<GoogleAdPerformanceActivity>()
        }

        override fun showCampaignDetail() {
            if (App.me.account == null) {
                // Without an account no page opens; the failure makes the planLiveData observer
                // stop the spinner.
                homePageViewModel.planLiveData.value = Resource.Failure(BTThrowable(401, "", ""))
                return
            }
            mActivity?.let {
                // startActivities puts CampaignListActivity, filtered to ongoing campaigns, on top
                // of PromotionNewActivityV2, so back leads to the promotion page.
                it.startActivities(arrayOf(Intent(it, PromotionNewActivityV2::class.java), Intent(it, CampaignListActivity::class.java).also { intent -> intent.putExtra("SELECTEDCAMPAIGNTYPE", ViewCampaignType.ongoing.identifier) }))
            }
        }
    }

    private fun openNewFeature() {
        //Enterprise 不用
        if (App.me.isEnterpriseUser()) return
        // FirstOpenKey is deleted on every non-enterprise resume.
        PreferencesManager.shared.deleteData("FirstOpenKey")
        // The flag is saved before the onboarding starts, so later resumes skip it.
        if (!PreferencesManager.shared.readBooleanData("ShowNewFeaturesKeyForTier")) {
            PreferencesManager.shared.saveDefaultData("ShowNewFeaturesKeyForTier", true)
            mActivity?.startActivity<OnBoardingActivity>()
        }
    }

    private fun bindHeader(headerData: Pair<Account?, Last7DaysPerformance?>) {
        val cell = HomePageHeaderCell(headerData)
        cell.callback = storeHeaderViewCallBack
        cells.add(cell)
    }

    private fun bindNewThemeCell() {
        val cell = HomePageNewThemeCell(Unit)
        cell.callback = HomePageFragmentNewThemeSwitchListener(this)
        cells.add(cell)
    }

    /**
     * Appends nothing when performance data is null.
     */
    private fun bindStatisticalDataCell(storePerformance: Last7DaysPerformance?) {
        storePerformance?.statisticalDataArray?.forEach {
            val cell = HomeStatisticalDataCell(it)
            // Info taps show a help dialog and body taps navigate; both receive the cell's model
            // type.
            cell.infoCallback = { actionType, socialVisitType ->
                showInfoDialog(actionType, socialVisitType)
            }
            cell.viewCallback = { actionType, model ->
                onViewActionCallback(actionType, model)
            }
            cells.add(cell)
        }
    }

    /**
     * Each handled type logs a GA event and shows its explanation; social visits do so only for
     * direct and others, and any other type does nothing.
     */
    private fun showInfoDialog(actionType: StatisticsModelType, socialVisisType: SocilVistisType?) {
        when (actionType) {
            StatisticsModelType.SalesModelType -> {
                App.me.trackingEventGA("SSM", "Home_tap_hint_pending_cards")
                showMessageDialog(R.string.TXT_SSM_Total_Sales_Tip)
            }
            StatisticsModelType.SocialVisitsDataType -> {
                when (socialVisisType) {
                    SocilVistisType.direct -> {
                        App.me.trackingEventGA("SSM", "Home_tap_hint_direct")
                        showMessageDialog(R.string.TXT_SSM_Source_Direct_Tip)
                    }
                    SocilVistisType.others -> {
                        App.me.trackingEventGA("SSM", "Home_tap_hint_others")
                        showMessageDialog(R.string.TXT_SSM_Source_Other_Tip)
                    }
                    else -> {

                    }
                }
            }
            StatisticsModelType.ProductVisitsDataType -> {
                App.me.trackingEventGA("SSM", "Home_tap_hint_popular_item")
                showMessageDialog(R.string.TXT_SSM_Source_Most_Popular_Tip_desc)
            }
            else -> {
            }

        }
    }

    private fun onViewActionCallback(actionType: StatisticsModelType, itemModel: Any?) {
        when (actionType) {
            StatisticsModelType.ProductVisitsDataType -> {
                // Only a Visitors model opens the list; a missing date range sends 0 for both
                // start and end.
                if (itemModel is Visitors) {
                    App.me.trackingEventGA("SSM", "Home_tap_popular_items")
                    mActivity?.run {
                        val intent = Intent(this, PopularProductsActivity::class.java)
                        intent.putExtra("startDate", itemModel.dateRange?.start ?: 0L)
                        intent.putExtra("endDate", itemModel.dateRange?.end ?: 0L)
                        startActivity(intent)
                    }
                }
            }
            StatisticsModelType.MemberDataType -> {
                App.me.trackingEventGA("SSM", "Home_tap_customers")
                if (activity != null && activity is HomeActivity) {
                    val homeAct: HomeActivity = (activity as HomeActivity?)!!
                    // Sets the people-page flag and then switches the host HomeActivity to tab
                    // index 3; nothing happens in any other host.
                    setEnterPeopleWithHomePage(true)
                    homeAct.changeTab(3)
                }
            }
            StatisticsModelType.SalesModelType -> {
                if (App.me.account == null) {
                    // With no account, only the delayed logout event is posted.
                    Handler(Looper.getMainLooper()).postDelayed(OnViewActionCallbackRunnable, 3000)
                    return
                }
                if (activity != null && activity is HomeActivity) {
                    val homeAct: HomeActivity = (activity as HomeActivity?)!!
                    App.me.trackingEventGA("SSM", "Home_tap_pending_cards")
                    //Enterprise 用户切换 tab, 其他用户就跳转到订单列表
                    if (App.me.account?.isEnterpriseUser == true) {
                        // Enterprise users switch to tab index 3; others open the pending carts
                        // list.
                        homeAct.changeTab(3)
                    } else {
                        mActivity?.startActivity<PendingCartsActivity>()
                    }
                }
            }
            // Ad rows reuse the header callback's performance pages.
            StatisticsModelType.FacebookAdDataType -> {
                storeHeaderViewCallBack.goFacebookAdPerformance()
            }
            StatisticsModelType.GoogleAdDataType -> {
                storeHeaderViewCallBack.goGoogleAdPerformance()
            }
            StatisticsModelType.SocialVisitsDataType -> {
                App.me.trackingEventGA("SSM", "Home_tap_source_more")
                // The GA event is logged on every tap, but only a Sources model opens its
                // learnMoreUrl.
                if (itemModel is Sources) {
                    OpenUrlUtils.shared.openBrowser(itemModel.learnMoreUrl)
                }
            }
            else -> {}
        }
    }


    //绑定ga cell
    private fun bindGA() {
        // A linked GA account gets the summary cell with an edit action; otherwise the link cell,
        // built with false, whose switch goes to HomePageFragmentGaSwitchListener.
        val cell = if (App.me.account?.isGaLinked == true) {
            //已链接ga
            HomePageGoogleAnalyticsCell(Unit).apply {
                onCellClicked = {
                    OpenUrlUtils.shared.openBrowser(GA_LINK)
                }
                onEditButtonClicked = {
                    //打开编辑ga界面
                    mActivity?.startActivity<EditGaNewActivity>()
                }
            }
        } else { //未链接ga
            HomePageLinkGoogleAnalyticsCell(false).apply {
                onGoToGaPageButtonClicked = {
                    OpenUrlUtils.shared.openBrowser(GA_LINK)
                }
                onLinkGaSwitchChecked = HomePageFragmentGaSwitchListener(this@HomePageFragment)
            }
        }
        cells.add(cell)
    }

    //bind market tool  header
    private fun bindMarketToolHeader(): SimpleCell<*> =
            MarketToolsHeaderCell(Unit)

    //bind market tool  fbe
    private fun bindFBE(pixelId: String? = null) {
        // A null pixel id becomes an empty string in the cell's data.
        val cell = SettingFBECell(HomePageItemType.fbe to (pixelId ?: "")).apply {
            setOnCellClickListener(object : com.jaychang.srv.SimpleCell.OnCellClickListener<Pair<HomePageItemType, String>> {
                override fun onCellClicked(item: Pair<HomePageItemType, String>) {
                    // Settings open when FBE setting is enabled on the account or fbeVersion is
                    // "2"; otherwise a contact dialog handled by HomePageFragmentFbeCsCallback.
                    if (App.me.account?.isOpenFBESetting == true || App.me.account?.fbeVersion == "2") {
                        mActivity?.run {
                            startActivity<SettingFBEActivity>()
                        }
                    } else {
                        showMessageDialog(R.string.TXT_Subscription_Purchase_Contact_Button_Title, R.string.TXT_APP_Cancel, R.string.TXT_App_Try_Out_Feature_Hint, R.string.TXT_APP_SYSTEM_NOTE, HomePageFragmentFbeCsCallback)
                    }
                }
            })
        }
        cells.add(cell)
    }


    //检查 Event 设置和 messenger bot 状态后打开对应页面
    private fun checkAndGoSettingFacebookWidget(messengerBotResponse: MessengerBotResponse?) {
        // With Event already set in AdManager: no bot model opens setup, a model needing
        // reauthorization shows a dialog, and any other model opens the bot menu.
        if(AdManager.shared.hasBeenSet) {//Event 是否已设置
            if(messengerBotResponse?.messengerBotModel == null) {//如果是没有使用过messenger bot
                mActivity?.startActivity<SetupMessengerBotActivity>()
            }else{
                if(messengerBotResponse.messengerBotModel?.isNeedReauthorize == true) {
                    //显示重新授权弹窗
                    val dialog = CommonTipAlertView(requireContext()).apply {
                        iconImageView.visibility = View.VISIBLE
                        iconImageView.setImageResource(R.drawable.icon_tier_warning)
                        descView.text = getString(R.string.TXT_HomePage_FB_Messenger_Bot_Re_Authorize_Title)
                        // The first button reauthorizes and the second, styled destructive, only
                        // closes; titles are set by index after the array is built.
                        addActionButton(arrayOf(CustomerActionButton(requireContext()).apply {
                            setOnClickListener {
                                dismiss()
                                toReauthorizeFB(messengerBotResponse)
                            }
                        }, CustomerActionButton(requireContext()).apply {
                            actionType = CustomerActionButton.CustomerActionType.destructive
                            setOnClickListener {
                                dismiss()
                            }
                        }).apply {
                            get(0).titleView.text = getString(R.string.TXT_APP_Authorize_Now)
                            get(1).titleView.text = getString(R.string.TXT_APP_Later)
                        })
                    }
                    dialog.show()
                }else{
                    mActivity?.startActivity<MessengerBotMenuActivity>("messengerBotResponse" to messengerBotResponse)
                }
            }
        }else{ //Event 未设置
            CommonTipAlertView(requireContext()).apply {
                // If Event was never set the dialog shows no icon, otherwise the warning icon; its
                // only button just closes it.
                if(AdManager.shared.isNeverSet) {
                    iconImageView.visibility = View.GONE
                } else {
                    iconImageView.visibility = View.VISIBLE
                    iconImageView.setImageResource(R.drawable.icon_tier_warning)
                }
                descView.text = getString(R.string.TXT_Promotion_Facebook_Onboarding_Set_FBE)
                addActionButton(arrayOf(CustomerActionButton(requireContext()).apply {
                    setOnClickListener {
                        dismiss()
                    }
                }).apply {
                    get(0).titleView.text = getString(R.string.TXT_APP_Done)
                })
            }.show()
        }
    }

    private fun toReauthorizeFB(messengerBotResponse: MessengerBotResponse?) {
        mActivity?.run {
            // The !! holds because the only caller gets here with a non-null messengerBotModel,
            // and so with a non-null response.
            startActivity<SetupMessengerBotActivity>("messengerBotResponse" to messengerBotResponse!!)
        }
    }


    //bind fb messenger
    private fun bindFBMessenger(messengerBotResponse: MessengerBotResponse?) {
        // The cell value is empty without a bot model, otherwise numActivePosts as text; for
        // example 4 active posts gives "4".
        val cell = SettingFBECell(HomePageItemType.fbmessage to if (messengerBotResponse?.messengerBotModel==null) "" else messengerBotResponse.numActivePosts.toString()).apply {
            setOnCellClickListener(object : com.jaychang.srv.SimpleCell.OnCellClickListener<Pair<HomePageItemType, String>> {
                override fun onCellClicked(item: Pair<HomePageItemType, String>) {
                    // With the switch off, a contact dialog is shown only when the host is an
                    // AppCompatActivity.
                    if(ConfigManager.shared.isMessengerBotEnabled())
                        checkAndGoSettingFacebookWidget(messengerBotResponse)
                    else
                        mActivity?.run {
                            if (this is AppCompatActivity) {
                                this.showMessageDialog(R.string.TXT_Subscription_Purchase_Contact_Button_Title, R.string.TXT_APP_Cancel, R.string.TXT_App_Try_Out_Feature_Hint, completion = HomePageFragmentFbMessengerCsCallback)
                            }
                        }
                }
            })
        }
        cells.add(cell)
    }


    //bind google merchant center
    private fun bindGoogleMerchantCenter(merchantCenterId: String = "", isEnableGmcVerifyPhoneInfo: Boolean = false) {
        val cell = SettingFBECell(HomePageItemType.gmc to merchantCenterId).apply {
            // hasError marks the GMC cell when phone verification info is required.
            hasError = isEnableGmcVerifyPhoneInfo
            setOnCellClickListener(object : com.jaychang.srv.SimpleCell.OnCellClickListener<Pair<HomePageItemType, String>> {
                override fun onCellClicked(item: Pair<HomePageItemType, String>) {
                    item.let {
                        // An empty id means not connected yet, so setup opens; any id opens the
                        // preview.
                        if (it.second.isEmpty()) {
                            mActivity?.startActivity<SetupMerchantCenterBeforeActivity>()
                        } else {
                            mActivity?.startActivity<GoogleMCPreviewActivity>()
                        }
                    }
                }
            })
        }
        cells.add(cell)
    }

    //bind firework
    private fun bindFirework(hasBeenSet: Boolean = false) {
        val cell = FireworkCardViewCell(Unit).apply {
            // hasBeenSet is captured at bind time, so a later setup shows only after the next
            // rebuild.
            setupCallback = {
                if (hasBeenSet) mActivity?.startActivity<FireworkTemplateActivity>() else mActivity?.startActivity<FireWorkSetupActivity>()
            }
            // Learn-more taps go to HomePageFragmentFireworkAction.
            learnMoreListener = HomePageFragmentFireworkAction
        }
        cells.add(cell)
    }

    //bind tips
    private fun bindTips(tips: List<Tip>) {
        if (tips.isNotEmpty()) {
            // A heading is added only when there are tips; enterprise users see the latest-news
            // title, others the tips title.
            val item: SimpleCell<*> = if (App.me.isEnterpriseUser()) {
                HomePageTextHeaderCell(getString(R.string.TXT_HOME_Boutir_Latest_news))
            } else
                HomePageTextHeaderCell(getString(R.string.TXT_HOME_Boutir_Tips))
            cells.add(item)
        }

        tips.forEach {
            val cell = HomePageTipCell(it)
            // Every tip cell shares the single HomePageFragmentTipClickListener.
            cell.setOnCellClickListener(HomePageFragmentTipClickListener)
            cells.add(cell)
        }
    }


    private fun onShareStore() {
        val shareStoreText = App.me.account?.shareStoreText ?: ""
        // Without share text nothing is tracked and no chooser opens.
        if (shareStoreText.isEmpty()) {
            return
        }
        //如果是Enterprise 就单独处理点击链接
        if (App.me.isEnterpriseUser()) {
            App.me.trackingEventGA("Store", "ShareStoreLink")
            // Enterprise shares log one extra event per account group; for groups A and B that
            // adds ShareStoreLink_A and ShareStoreLink_B.
            App.me.account?.groups?.forEach {
                App.me.trackingEventGA("Store", "ShareStoreLink_$it")
            }
        } else {
            App.me.trackingEventGA("Store", "Home_tap_share_storelink")
        }
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareStoreText)
        // createChooser always shows the system picker, here with an empty title.
        startActivity(Intent.createChooser(sendIntent, ""))
    }

    /*
  *
  * new feature 的回调
  * （点击后setup tier）
  * */
    private fun newFeatureCallBack(isCreate: Boolean) {
        mActivity?.let {
            // Tier setup needs isCreate and a non-enterprise user; every other case only logs
            // intro_tier_skip, and only when the host is an AppCompatActivity.
            if (isCreate && !App.me.isEnterpriseUser()) {
                // A missing subscription counts as not plus.
                val isPlusPlan = App.me.currentSubscription?.isPlusPlan() ?: false
                App.me.trackingEventGA("SSM", "intro_tier_set_up_now", null)
                // Plus plan: opens store edit with the tier screen on top, membership when a tier
                // is active and tier settings otherwise; back returns to store edit.
                if (isPlusPlan) {  //plus plan 可以设置tier
                    val intentStoreEdit = Intent(it, StoreEditActivity::class.java)
                    val intentManageTier : Intent =
                            if (App.me.account?.isActivatedTier == true) {
                                Intent(it, TierMemberShipActivity::class.java)
                            } else {
                                Intent(it, TierSettingActivity::class.java)
                            }
                    it.startActivities(arrayOf(intentStoreEdit, intentManageTier))
                } else {
                    // Other plans get an upgrade prompt handled by
                    // HomePageFragmentNewFeatureCallback.
                    showConfirmDialog(it, getString(R.string.TXT_POMOTION_More_Coupon_Msg), R.string.TXT_SUBSCRIPTION_Upgrade_Now, R.string.TXT_APP_Later, completion = HomePageFragmentNewFeatureCallback(it))
                }
            } else {
                (it as? AppCompatActivity)?.run {
                    setTrackEvent("intro_tier_skip", "SSM")
                }
            }
        }
    }
}
