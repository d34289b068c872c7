/*
 * Hosts a server-rendered subscription page in a WebView and connects it to native subscription
 * actions. The page URL carries the stored access token and the app language, and after every page
 * load a script is injected that maps functions on window.boutirAndroidWebview to four registered
 * Kotlin bridge objects. Page calls flow from those objects through lambdas into handlers that
 * start checkout, switch the toolbar into plan-choice mode, check a referral code or open an info
 * page. After checkout returns, or a sticky referral-code event arrives, the page is reloaded and
 * the subscription is fetched again into App.me.currentSubscription; terminate and revert flows
 * only fetch it again. A shared loading dialog and the isBackToHomePage flag tie the network
 * calls, toolbar and back handling together.
 */
package com.garmerel.boutir.activity.subscription.billing

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.launch.LandingNewActivity
import com.garmerel.boutir.activity.subscription.SubscriptionCheckoutActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.cancelTerminatedPlan
import com.garmerel.boutir.manager.getCheckoutUrl
import com.garmerel.boutir.manager.onSubscriptionPlan
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getSubscriptions
import com.garmerel.boutir.manager.terminatePlan
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.MyWebViewClient
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.utils.showMessageDialog
import com.garmerel.boutir.manager.NavigationManager
import com.garmerel.boutir.widget.MyWebView
import com.garmerel.boutir.widget.NToolbar
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals

class SubscriptionWebActivity : AppCompatActivity() {
    // Global
    private lateinit var connectWebView: MyWebView
    private var isWebViewReady = false
    /**
     * Built on the first showLoading call and reused afterwards; hideLoading only dismisses it, so
     * the same dialog can be shown again.
     */
    private var loadingDialog: MaterialDialog? = null
    /**
     * True while the page shows its main table; set false when the page calls toUpgradePlan. It
     * decides whether back and the left toolbar icon close the activity or ask the page to go back
     * via backToPlanTable.
     */
    private var isBackToHomePage = true
    /**
     * Holds the getSubscriptions subscription so onDestroy can clear it and stop late results from
     * reaching a destroyed activity.
     */
    val disposables by lazy { CompositeDisposable() }

    // Js Callback
    val JAVASCRIPT_OBJ                      = "javascript_obj"
    /**
     * These names are used twice: as the global object names given to addJavascriptInterface and
     * inside the script built by injectJavaScriptFunction, so both places must stay in step.
     */
    val JAVASCRIPT_OBJ_UPGRADE              = "javascript_obj_upgrade"
    val JAVASCRIPT_OBJ_REFERRALCODE         = "javascript_obj_referral_code"
    val JAVASCRIPT_OBJ_OPENINFOURL          = "javascript_obj_open_info_url"
    /**
     * Each bridge object only forwards its argument to a handler of this activity; they are
     * created with the activity so they exist before initCommon registers them.
     */
    val jsInterface                         = JavaScriptInterface { makeSubscription(it) }
    val jsToUpgradePlanInterface            = JavaScriptInterfaceUpgrade { toUpgradePlan() }
    val jsUseReferralCodeInterface          = JavaScriptInterfaceUseReferralCode { useReferralCode(it) }
    val jsOpenInfoUrlInterface              = JavaScriptInterfaceOpenInfoUrl { onOpenInfoUrl(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription_web)

        // initCommon must run first: it creates the WebView and starts the first page load.
        this.initCommon()
        this.initEvent()
    }

    override fun onResume() {
        super.onResume()

        // Set up Toolbar
        findViewById<NToolbar>(R.id.toolbar).setBackgroundResource(R.color.COLOR_Plan_Nai)

        // A null subscription makes both safe calls return null, which is not equal to true, so
        // the menu icon is hidden. This runs on every resume, so a subscription fetched again
        // while the activity was paused is reflected when it returns.
        val isDisplayMenuIcon = (App.me.currentSubscription?.canTerminate() == true) || (App.me.currentSubscription?.canCancel() == true)
        if (isDisplayMenuIcon) {
            findViewById<NToolbar>(R.id.toolbar).rightIconView.setImageResource(R.drawable.as_btn_hdr_more)
            findViewById<NToolbar>(R.id.toolbar).rightIconView.visibility = View.VISIBLE
        } else {
            findViewById<NToolbar>(R.id.toolbar).rightIconView.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        // Same choice as the left toolbar icon in initEvent.
        if (isBackToHomePage) {
            this.finish()
        } else {
            this.backToPlanTable()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing first disposes the pending fetch before the WebView it could act on is
        // destroyed.
        disposables.clear()
        connectWebView.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        // Registering in onStart means sticky events posted while stopped are delivered on the
        // next start.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // 3000 is the request code passed in goCheckout. resultCode is not checked, so any
            // return from checkout, completed or not, reloads the page and fetches the
            // subscription again.
            3000 -> {
                        EventBus.getDefault().postSticky(EventConstant.StoreGoogleAnalyticsUpdated())
                        this.loadWebViewData()
                        this.getSubscriptionPlanInfo()
            }
        }

    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context so resources load in the app language chosen through
        // LanguageUtil; a null context is passed through unchanged.
        super.attachBaseContext(newBase?.let { LanguageUtil.updateLanguage(it) })
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun updateUseReferralCodeState(event: EventConstantForStore.PlanUpdateReferralCodeState) {
        // Removing the sticky event stops it from being delivered again on the next onStart
        // registration.
        EventBus.getDefault().removeStickyEvent(event)
        this.loadWebViewData()
        this.getSubscriptionPlanInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun DelayShowErrorDialog(event: EventConstant.HomePageDelayShowDialog) {
        EventBus.getDefault().removeStickyEvent(event)
        // This event is posted three seconds after a 401 in getSubscriptionPlanInfo. Dismissing
        // the dialog logs out and opens the landing screen in a cleared task, so no earlier screen
        // stays behind it.
        showMessageDialog(this, R.string.TXT_HOME_Subscriptions_Alert_Content, false) {
            App.me.logout()
            val intent = Intent(this, LandingNewActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }

    private fun initCommon() {
        connectWebView = MyWebView(this)
        connectWebView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val layout = findViewById<LinearLayout>(R.id.containerView).apply { addView(connectWebView) }
        connectWebView.apply {
            settings.useWideViewPort = true
            settings.allowContentAccess = true
            settings.allowContentAccess = true
            // Replaces the whole user-agent string rather than appending to the default one.
            settings.userAgentString = "android_app"
            addJavascriptInterface(
                jsInterface,
                JAVASCRIPT_OBJ
            )
            addJavascriptInterface(
                jsToUpgradePlanInterface,
                JAVASCRIPT_OBJ_UPGRADE
            )

            addJavascriptInterface(
                jsUseReferralCodeInterface,
                JAVASCRIPT_OBJ_REFERRALCODE
            )

            addJavascriptInterface(
                jsOpenInfoUrlInterface,
                JAVASCRIPT_OBJ_OPENINFOURL
            )

            // The client shows the loading dialog when a page starts and, when it finishes,
            // injects the bridge functions again, because navigation replaces the page's window
            // and drops earlier definitions.
            webViewClient = object : MyWebViewClient(this@SubscriptionWebActivity) {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    showLoading()
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // Page loads can finish after the activity is destroyed; the check skips
                    // injecting script and touching the dialog in that case.
                    if (!isDestroyed) {
                        isWebViewReady = true
                        injectJavaScriptFunction()
                        hideLoading()
                    }
                }
            }
        }

        // Starts the first load; the page's finish callback then triggers the injection.
        loadWebViewData()
    }

    private fun initEvent() {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnClickListener {
            if (isBackToHomePage) {
                this.finish()
            } else {
                this.backToPlanTable()
            }
        }

        findViewById<NToolbar>(R.id.toolbar).rightIconView.setOnClickListener {
            // The due date is formatted date-only and inserted into the message used by both
            // confirm dialogs.
            val nextDueDate = App.me.currentSubscription!!.nextDueTimestamp.toDate
            val strNextDueDate = nextDueDate.formattedDateStringDateOnly
            val strContent = String.format(
                getString(R.string.TXT_SUBSCRIPTION_Cancel_Your_Subscription_Msg),
                strNextDueDate
            )
            // When both checks are true, terminate wins; the canCancel branch offers to revert a
            // pending cancellation. A false result from either dialog does nothing.
            if (App.me.currentSubscription?.canTerminate() == true) {
                showConfirmDialog(
                    mContext = this,
                    title   = getString(R.string.TXT_SUBSCRIPTION_Cancel_Your_Subscription),
                    confirmMessage = strContent,
                    positiveText = R.string.TXT_Confirm,
                    negativeText = R.string.TXT_APP_Back,
                    touchOutsideCancel = false,
                    completion = {
                        when (it) {
                            true -> terminatePlan()
                            else -> {}
                        }
                    } )
            } else if (App.me.currentSubscription?.canCancel() == true) {
                showConfirmDialog(
                    mContext = this,
                    title   = getString(R.string.TXT_SUBSCRIPTION_Revert_Cancel_Subscription),
                    confirmMessage = strContent,
                    positiveText = R.string.TXT_SUBSCRIPTION_Revert_Cancel_Confirm,
                    negativeText = R.string.TXT_APP_Back,
                    touchOutsideCancel = false,
                    completion = {
                        when (it) {
                            true -> cancelTerminatedPlan()
                            else -> {}
                        }
                    } )
            }
        }
    }
    
    private fun loadWebViewData() {
        // The token goes into the query string. The language value is the identifier with the
        // region suffix appended directly, and replace removes every "/apis" segment from the
        // server base, so the page path sits under the site root.
        val serverToken = PreferencesManager.shared.readStringData(ACCESS_TOKEN)
        val langRegion = if (LanguageUtil.isChinese()) AppLanguageType.ZhHant else AppLanguageType.En
        
        val url = "${App.SERVER!!.replace("/apis","")}/subscription?token=$serverToken&lang=${langRegion.identifier}${langRegion.getSubscriptionRegion()}"
        connectWebView.loadUrl(url)
    }

    private fun injectJavaScriptFunction() {
        // Each fragment defines a function on window.boutirAndroidWebview that calls the matching
        // annotated method of a bridge object. The fragments are joined into one javascript: URL,
        // which assumes the page has already created window.boutirAndroidWebview; otherwise the
        // first assignment throws.
        val subsCodeStr = "window.boutirAndroidWebview.makeSubscription = function(message) { $JAVASCRIPT_OBJ.callApp(message) };"
        val upgradeStr  = "window.boutirAndroidWebview.toUpgradePlan = function() { $JAVASCRIPT_OBJ_UPGRADE.callAppTtoUpgradePlan() };"
        val useReferralCodeStr = "window.boutirAndroidWebview.useReferralCode = function(code) { $JAVASCRIPT_OBJ_REFERRALCODE.callUseReferralCode(code) };"
        val openInfoUrlStr = "window.boutirAndroidWebview.openInfoUrl = function(urlString) { $JAVASCRIPT_OBJ_OPENINFOURL.callOpenInfoUrl(urlString) };"
        connectWebView.loadUrl("javascript: $subsCodeStr$upgradeStr$useReferralCodeStr$openInfoUrlStr")
    }

    private fun makeSubscription(planName: String) {
        runOnUiThread {
            this.showLoading()
            // Example: a free current plan gives "subscribe". A paid plan, or no subscription at
            // all (the safe call yields null, not true), gives "upgrade".
            val action = when (App.me.currentSubscription?.isFreePlan() == true) {
                true -> "subscribe"
                else -> "upgrade"
            }
            DataRepository.shared.onSubscriptionPlan(planName, action) { key, error ->
                this.hideLoading()
                // An error takes precedence over a key. If both are null, nothing happens beyond
                // hiding the loading dialog.
                when {
                    error != null -> showMessageDialog(this, message = error.message)
                    key != null -> {
                        val url = getCheckoutUrl(key)
                        this.goCheckout(url)
                    }
                }
            }
        }
    }

    fun goCheckout(url: String) {
        // Passes the URL as the "checkoutUrl" extra; request code 3000 is matched in
        // onActivityResult.
        AnkoInternals.internalStartActivityForResult(this, SubscriptionCheckoutActivity::class.java, 3000,
            arrayOf("checkoutUrl" to url)
        )
    }

    private fun toUpgradePlan() {
        // The page has switched to plan choice, so the next back press calls backToPlanTable
        // instead of finishing.
        isBackToHomePage = false
        findViewById<NToolbar>(R.id.toolbar).setTitle(R.string.TXT_Plan_Choose_Title)
    }

    private fun backToPlanTable() {
        // Calls the page's global backToPlanTable(). The flag and title are restored only in the
        // result callback, which runs after the script has been evaluated.
        connectWebView.evaluateJavascript("javascript: backToPlanTable()") {
            isBackToHomePage = true
            findViewById<NToolbar>(R.id.toolbar).setTitle(R.string.TXT_Plan_Subscription_Title)
        }
    }

    private fun useReferralCode(referralCode: String) {
        runOnUiThread {
            this.showLoading()
            // An error shows its localizedMessage; otherwise the non-null result opens the promo
            // detail screen.
            DataRepository.shared.checkSubscriptionPromoCode(referralCode) { t1 , t2 ->
                this.hideLoading()
                when {
                    t2 != null -> showMessageDialog(this, message = t2.localizedMessage)
                    t1 != null -> NavigationManager.shared.goSubscriptionPromoDetailActivity(this@SubscriptionWebActivity, t1, false)
                }
            }
        }
    }

    private fun onOpenInfoUrl(urlString: String){
        runOnUiThread{
            // The URL from the page is passed as the "openUrl" extra.
            AnkoInternals.internalStartActivity(this, SubscriptionInfoActivity::class.java, arrayOf("openUrl" to urlString))
        }
    }

    fun terminatePlan() {
        this.showLoading()
        // On success the loading dialog stays up until getSubscriptionPlanInfo hides it. An error
        // whose localizedMessage is null hides the dialog and shows nothing.
        DataRepository.shared.terminatePlan { error ->
            runOnUiThread {
                if (error != null){
                    this.hideLoading()
                    error.localizedMessage?.let {
                        showMessageDialog(this, message = it)
                    }
                } else {
                    this.getSubscriptionPlanInfo()
                }
            }
        }
    }

    fun cancelTerminatedPlan() {
        this.showLoading()
        // Same flow as terminatePlan, but it reverts a pending cancellation.
        DataRepository.shared.cancelTerminatedPlan { error ->
            runOnUiThread {
                if (error != null){
                    this.hideLoading()
                    error.localizedMessage?.let {
                        showMessageDialog(this, message = it)
                    }
                } else {
                    this.getSubscriptionPlanInfo()
                }
            }
        }
    }

    fun getSubscriptionPlanInfo() {
        // The request runs on the IO scheduler and results arrive on the main thread; the
        // subscription is kept in disposables so onDestroy can dispose it.
        disposables += RxServiceFactory.shared.getSubscriptions()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    this.hideLoading()
                    // Unauthorized: post the logout dialog event after a delay
                    if (it is BTThrowable && it.errorCode == 401) {
                        // Handler() binds to the current looper, which is main here because of
                        // observeOn. The sticky post reaches DelayShowErrorDialog now if this
                        // activity is started, or on its next start.
                        Handler().postDelayed({
                            EventBus.getDefault().postSticky(EventConstant.HomePageDelayShowDialog())
                        },3000)
                    } else {
                        it.message?.let { showMessageDialog(this, message = it) }
                    }
                },
                onNext = { data ->
                    when {
                        // The pair's second value holds an error to show; otherwise the first
                        // replaces the global subscription and a sticky StoreHotRefresh is posted.
                        // The loading dialog is hidden in both branches.
                        data.second != null -> data.second?.message?.let { showMessageDialog(this, message = it) }
                        else -> {
                            App.me.currentSubscription = data.first
                            EventBus.getDefault().postSticky(EventConstant.StoreHotRefresh())
                        }
                    }
                    this.hideLoading()
                }
            )
    }

    fun showLoading() {
        if (loadingDialog == null) {
            // Not cancelable, so the user cannot dismiss it while a request is in progress.
            loadingDialog = MaterialDialog.Builder(this)
                .content(R.string.TXT_APP_Loading)
                .progress(true, 0)
                .widgetColor(ContextCompat.getColor(this, R.color.COLOR_Theme_Green))
                .cancelable(false)
                .progressIndeterminateStyle(false)
                .build()
        }
        loadingDialog?.show()
    }

    fun hideLoading() {
        loadingDialog?.dismiss()
    }

    // Js Callback
    class JavaScriptInterface(var callback: (data: String) -> Unit) {
        /**
         * The WebView exposes only annotated methods to page script, and it calls them on a
         * background thread rather than the UI thread. That is why makeSubscription,
         * useReferralCode and onOpenInfoUrl wrap their work in runOnUiThread.
         */
        @JavascriptInterface
        fun callApp(content: String) {
            callback(content)
        }
    }

    /**
     * Called by the page's injected toUpgradePlan function; it carries no argument.
     */
    class JavaScriptInterfaceUpgrade(var callback: () -> Unit) {
        @JavascriptInterface
        fun callAppTtoUpgradePlan() { callback() }

    }

    /**
     * Receives the code the page passes to its injected useReferralCode function.
     */
    class JavaScriptInterfaceUseReferralCode(var callback: (code: String) -> Unit) {
        @JavascriptInterface
        fun callUseReferralCode(code: String) { callback(code) }
    }

    /**
     * Receives the URL the page passes to its injected openInfoUrl function.
     */
    class JavaScriptInterfaceOpenInfoUrl(var callback: (urlString: String ) -> Unit){
        @JavascriptInterface
        fun callOpenInfoUrl(urlString: String) {callback(urlString)}
    }

}
