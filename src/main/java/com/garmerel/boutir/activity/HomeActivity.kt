/*
 * Hosts the bottom-tab home screen and turns incoming intents, sticky EventBus events and a server
 * version check into tab switches, dialogs or other activities. onCreate builds the tab manager
 * and the add-product view in init, refreshes badges, then reads the launch intent. onNewIntent
 * swaps in the new intent and reads it again, so a reused activity reacts to each new launch. A
 * deep-link URI picks a tab from a query parameter, while an intent without data picks a
 * destination from boolean extras. The Instagram import button goes through HomeViewModel, whose
 * LiveData result decides which activity opens next.
 */
package com.garmerel.boutir.activity

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.FCMManager
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.FacebookAdPerformanceActivity
import com.garmerel.boutir.activity.product.ImportProductFromIgSelectItemsActivity
import com.garmerel.boutir.activity.product.InstagramSettingActivity
import com.garmerel.boutir.activity.product.InstagramSettingType
import com.garmerel.boutir.activity.product.widget.AddProductView
import com.garmerel.boutir.activity.viewmodels.HomeViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.app.EventConstantForPeople
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.BranchIOManager
import com.garmerel.boutir.manager.LogManager
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.lastUpdateAlert
import com.garmerel.boutir.manager.pendingToInbox
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.util.RSServerTaskListener
import com.garmerel.boutir.util.network.ServerTaskManager
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.BottomTabManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class HomeActivity : BaseActivity() {
    /**
     * Passed to InstagramSettingActivity as an extra and also observed on LiveEventBus in init;
     * both uses read this one field, so a result posted under it reaches the observer here.
     */
    private val oauthInstagramResultKey = "oauthInstagramResultKey_AddProduct"
    private val homeViewModel: HomeViewModel by viewModel()

    //Share tab data
    private var bottomTabManager: BottomTabManager? = null

    /**
     * Created in init; setAddProductBtnVisible dereferences it with !!, so that method must not
     * run before onCreate.
     */
    private var addProductView: AddProductView? = null

    fun getAddProductView() = this.addProductView

    /**
     * init must come first: updateBadges and the deep-link handling both act through
     * bottomTabManager, which init creates, and their ?. calls would do nothing before that.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_home)
        init()
        updateBadges()
        onHandleDeepLinkOpenAction()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onHandleDeepLinkOpenAction reads the activity's intent property, so without setIntent
        // the previous launch intent would be handled again.
        setIntent(intent)
        this.let {
            BranchIOManager.shared.sessionReInit(it)
        }
        onHandleDeepLinkOpenAction()
    }

    override fun onStart() {
        super.onStart()
        // Sticky subscribers receive the last posted event of each type on register, so events
        // posted while the activity was stopped are delivered at the next start.
        EventBus.getDefault().register(this)
    }

    public override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        LogManager.shared.info("$localClassName -> 銷毀")
        super.onDestroy()
    }

    //-----------------------------------------------------------------------------
    // region INIT
    private fun init() {
        //init bottom tab
        bottomTabManager = BottomTabManager.init(this)
        addProductView = AddProductView.create(this)

        FCMManager.shared.initManager()

        // NotificationChannel exists only from API 26; creating a channel with an id that already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW))
        }

        checkVersion()

        // When no account is loaded, a null id is passed.
        BranchIOManager.shared.onTrackingUser(App.me.account?.accountId)

        addProductView?.addFromIgView?.setOnClickListener {
            homeViewModel.loadInstagramInfo()
        }

        homeViewModel.apply {
            // Bound to this activity's lifecycle. Error shows a dialog only when the throwable has
            // a message; Success opens the import screen when the value is true, otherwise the
            // settings screen in OAuth mode carrying the result key.
            instagramInfoLiveData.observe(this@HomeActivity, Observer { result ->
                when (result) {
                    is ApiResult.Loading -> {
                        showLoading()
                    }
                    is ApiResult.Error -> {
                        hideLoading()
                        result.throwable.message?.let {
                            showMessageDialog(it)
                        }
                    }
                    is ApiResult.Loaded -> {
                        hideLoading()
                    }
                    is ApiResult.Success -> {
                        //User has linked instagram business
                        if (result.result) {
                            startActivity<ImportProductFromIgSelectItemsActivity>("EXTRA_IS_IMPORT_MODE" to true)
                        } else {
                            startActivity<InstagramSettingActivity>(
                                "instagramSettingType" to InstagramSettingType.ImportProduct.name,
                                "instagramSettingActionType" to InstagramSettingType.isOauth.name,
                                "InstagramSettingResultKey" to oauthInstagramResultKey
                            )
                        }
                    }
                    else -> {}
                }
            })
        }

        // Acts only on true, then rereads the account: a null model or empty username skips, and
        // tokenExpired must be exactly false, so a null flag also skips.
        LiveEventBus.get(oauthInstagramResultKey, Boolean::class.java).observe(this, {
            if (it) {
                val igModel = App.me.account?.instagramInfoModel
                if (!igModel?.username.isNullOrEmpty()) {
                    if (igModel?.tokenExpired == false) {
                        startActivity<ImportProductFromIgSelectItemsActivity>("EXTRA_IS_IMPORT_MODE" to true)
                    }
                }
            }
        })

    }

    /**
     * Example: a URI with select_tab=2 switches to tab 2 and, one second later, posts a sticky
     * OnUpdateProductList(true). select_tab=abc or -1 does nothing. Any URI at all, even without
     * select_tab, skips onHandleOtherIntentAction.
     */
    private fun onHandleDeepLinkOpenAction() {
        val data = intent?.data
        if (data != null) {
            val targetTab = data.getQueryParameter("select_tab")?.toIntOrNull()
            if (targetTab != null && targetTab > -1) {
                bottomTabManager?.changeTab(targetTab)
                Handler(Looper.getMainLooper()).postDelayed({
                    // Sticky, so a subscriber that registers after the post still receives it.
                    EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateProductList(true))
                }, 1000)
            }
        } else {
            onHandleOtherIntentAction() //else, for background to tab or notification
        }
    }

    /**
     * Extras are checked in a fixed order (toInbox, then SettingItemWeight or ToProductListTab,
     * then ToOrderListTab, then ToFacebookAdPerformance), and only the first true one acts.
     * Tracking fires only when fromNotification is set, with schedule_id defaulting to an empty
     * string; the product-list branch records no event.
     */
    private fun onHandleOtherIntentAction() {
        val fromNotification = intent.getBooleanExtra("fromNotification", false)
        val scheduleId = intent.getStringExtra("schedule_id") ?: ""

        if (intent.getBooleanExtra("toInbox", false)) {
            //to Inbox
            PreferencesManager.shared.saveDefaultData(pendingToInbox, "1")
            toInBoxAndRefresh()

            if (fromNotification) {
                this@HomeActivity.setTrackEvent(
                    "Notification_msg",
                    "Notification_tap", hashMapOf("schedule_id" to scheduleId))
            }
        } else if (intent.getBooleanExtra("SettingItemWeight", false) || intent.getBooleanExtra("ToProductListTab", false)) {
            //to Product list tab.
            toProductListTabAndRefresh()
        } else if (intent.getBooleanExtra("ToOrderListTab", false)) {
            //to Order list tab.
            toOrderListAndRefresh()

            if (fromNotification) {
                this@HomeActivity.setTrackEvent(
                    "Notification_order",
                    "Notification_tap", hashMapOf("schedule_id" to scheduleId))
            }
        } else if (intent.getBooleanExtra("ToFacebookAdPerformance", false)) {
            toFacebookAdPerformance()

            if (fromNotification) {
                this@HomeActivity.setTrackEvent(
                    "Notification_fb_ad_list",
                    "Notification_tap", hashMapOf("schedule_id" to scheduleId))
            }
        }
    }
    // endregion

    private fun toFacebookAdPerformance() {
        Common.d("toFacebookAdPerformance")
        startActivity<FacebookAdPerformanceActivity>()
    }

    /**
     * Each sticky handler removes its event first; otherwise the next onStart registration would
     * deliver the same event again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onProductsFromIgImported(event: EventConstant.ProductsUpdated) {
        EventBus.getDefault().removeStickyEvent(event)
        toProductListTabAndRefresh()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdatePeopleTabDataWithChangeTier(event: EventConstant.PeopleTabUpdate) {
        EventBus.getDefault().removeStickyEvent(event)
        // Tab 3, then a sticky event telling that tab's content to reload with the changed tier.
        bottomTabManager?.changeTab(3)
        EventBus.getDefault().postSticky(EventConstantForPeople.onUpdateDataWithChangeTier(true))
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onPasswordReset(event: EventConstant.PasswordReset) {
        EventBus.getDefault().removeStickyEvent(event)
        showToast(R.string.TXT_MEMBER_Pw_Reset_Successful)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnRefreshOrderListForNotification(event: EventConstantForStore.OnRefreshOrderListForNotification) {
        // Switches and reloads tab 1 at once, whereas toOrderListAndRefresh waits 1000 ms before
        // the reload.
        EventBus.getDefault().removeStickyEvent(event)
        bottomTabManager?.changeTab(1)
        bottomTabManager?.reloadTab(1)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onProductsFromParentImported(event: EventConstant.ParentProductImported) {
        EventBus.getDefault().removeStickyEvent(event)

        bottomTabManager?.changeTab(2)
        bottomTabManager!!.changeTab(2)

        // The hint dialog closes through its OK button.
        MaterialDialog.Builder(this)
            .contentColor(ContextCompat.getColor(this, R.color.COLOR_Text_Grey))
            .positiveColor(ContextCompat.getColor(this, R.color.COLOR_Theme_Green))
            .positiveText(R.string.TXT_APP_Ok)
            .onPositive { dialog, _ -> dialog.dismiss() }
            .content(R.string.TXT_ITEM_Imported_Hint)
            .show()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnRefreshChangeCountry(event: EventConstantForStore.OnRefreshChangeCountry) {
        EventBus.getDefault().removeStickyEvent(event)
        // Reloads tab 4 without switching to it.
        bottomTabManager!!.reloadTab(4)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnChangeInBoxStatus(event: EventConstantForStore.OnChangeInBoxStatus) {
        EventBus.getDefault().removeStickyEvent(event)
        // Recomputes inbox badges when the inbox status changes elsewhere.
        updateBadges()
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The first back press opens the launcher's home screen and is consumed, so this activity
        // is not finished; repeated key events from a held key fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            startMain.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(startMain)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    //-----------------------------------------------------------------------------
    // region Check App version
    private fun checkVersion() {
        val nvps = App.me.serverParams()
        // The version check is sent with the usual server params minus "lang".
        nvps.remove("lang")

        stm = ServerTaskManager()
        stm.startTask(App.SERVER + "/check_version", nvps, object : RSServerTaskListener() {

            override fun onStart() {
            }

            // Both keys may be present. Minor is handled first, and each path stores its version
            // in lastUpdateAlert, so with minorupgrade "2.1" and majorupgrade "2.1" only the minor
            // dialog appears. With different strings, both dialogs appear.
            override fun onSuccess(result: String) {
                if (json!!.containsKey("minorupgrade")) {
                    val version = json!!.get("minorupgrade").toString()
                    Common.d("minorupgrade: $version")
                    minorUpgrade(version)
                }

                if (json!!.containsKey("majorupgrade")) {
                    val version = json!!.get("majorupgrade").toString()
                    Common.d("majorupgrade: $version")
                    majorUpgrade(version)
                }
            }

            // Failures are ignored; no dialog is shown.
            override fun onError(result: String, code: String, msg: String) {
            }
        })
    }

    private fun minorUpgrade(version: String) {
        // Shown once per version string: the version is saved before the dialog appears, so
        // declining does not prompt again until the server returns a different string.
        if (PreferencesManager.shared.readStringData(lastUpdateAlert) != version) {
            PreferencesManager.shared.saveDefaultData(lastUpdateAlert, version)

            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setMessage(R.string.TXT_APP_Msg_update_minor)
            builder.setPositiveButton(R.string.TXT_APP_Yes) { dialog, which -> gotoPlayStore() }
            builder.setNegativeButton(R.string.TXT_APP_No) { dialog, which -> dialog.dismiss() }
            builder.show()
        }
    }

    private fun majorUpgrade(version: String) {
        // The same once-per-version rule as minorUpgrade, but with only a Yes button, and
        // setCancelable(false) keeps back presses and outside taps from closing it.
        if (PreferencesManager.shared.readStringData(lastUpdateAlert) != version) {
            PreferencesManager.shared.saveDefaultData(lastUpdateAlert, version)

            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setMessage(R.string.TXT_APP_Msg_update_force)
            builder.setPositiveButton(R.string.TXT_APP_Yes) { dialog, which -> gotoPlayStore() }
            builder.show()
        }
    }

    private fun gotoPlayStore() {
        // Tries the market scheme first. If no installed app handles it, ActivityNotFoundException
        // drops to the web store page opened in a browser.
        val uri = Uri.parse("market://details?id=" + App.me.packageName)
        val gotoMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(gotoMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + App.me.packageName)))
        }
    }
    //endregion

    //region Maintain share tab data
    private fun toOrderListAndRefresh() {
        // Returns early when the tab manager is missing. Otherwise it switches now and posts the
        // reload to the main looper 1000 ms later.
        if (bottomTabManager == null) return
        bottomTabManager?.changeTab(1)
        Handler(Looper.getMainLooper()).postDelayed({
            bottomTabManager!!.reloadTab(1)
        }, 1000)
    }

    private fun toProductListTabAndRefresh() {
        if (bottomTabManager == null) return
        bottomTabManager?.changeTab(2)
        Handler(Looper.getMainLooper()).postDelayed({
                                                        bottomTabManager!!.reloadTab(2)
                                                    }, 1000)
    }

    /**
     * Badges are refreshed before switching to tab 4; the delayed reload uses ?. instead of an
     * early return.
     */
    private fun toInBoxAndRefresh() {
        updateBadges()
        bottomTabManager?.changeTab(4)
        Handler(Looper.getMainLooper()).postDelayed({
                                                        bottomTabManager?.reloadTab(4)
                                                    }, 1000)
    }

    /**
     * Public entry point for other code: switches and reloads immediately, and needs init to have
     * run because of the !! calls.
     */
    fun changeTab(index: Int) {
        bottomTabManager!!.changeTab(index)
        bottomTabManager!!.reloadTab(index)
    }


    //endregion

    private fun updateBadges() {
        // Any exception from the badge update is caught and printed, so onCreate and
        // OnChangeInBoxStatus carry on.
        try {
            // update whole inbox
            bottomTabManager?.updateInboxBadges()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Toggles the add-product floating button; addProductView must already exist.
     */
    fun setAddProductBtnVisible(setToVisible: Boolean) {
        if(setToVisible) addProductView!!.showFab()
        else addProductView!!.hideFab()
    }
}
