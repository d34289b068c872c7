/*
 * Loads the page from the "URL" intent extra to connect a Yed payment account, watches its
 * navigations for a path contained in the "RedirectUrl" extra, then polls the server for the
 * user's Yed info. Once that path is caught, a loading dialog stays up through a ten-second wait
 * and getUserInfo runs the poll on the IO dispatcher. A null model counts as a failed attempt: the
 * server's returned path replaces requestPath, and the user may retry until the third failure,
 * when only a cancel dialog remains. A found model is saved on the current account, announced with
 * a sticky event, and the user moves to YedPayChangeMethodActivity.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onPollYedUserInfo
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ClearWebViewUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.MyWebViewClient
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.utils.showMessageDialog
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import kotlinx.android.synthetic.main.activity_yed_pay_setting.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class YedPaySettingActivity : AppCompatActivity() {

    /**
     * Built on the first showLoading and reused after that, so showLoading and hideLoading only
     * show and dismiss this one instance.
     */
    private var loadingDialog: MaterialDialog? = null

    private val url: String by lazy { intent.getStringExtra("URL") ?: "" }

    /**
     * Empty when the extra is missing.
     */
    private val redirectUrl: String by lazy { intent.getStringExtra("RedirectUrl") ?: "" }

    private val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }

    /**
     * Stays true until the redirect is caught; after that onPageFinished no longer dismisses the
     * dialog, so it stays up through the wait and the poll.
     */
    private var isHiddenLoading: Boolean = true

    /**
     * Counts polls that returned no model; nothing in this activity resets it.
     */
    var retryCount = 0

    /**
     * Overwritten by the path the server sends back with a null model, so every later poll,
     * retries included, goes to the latest returned path.
     */
    var requestPath = App.SERVER + "/poll_yedpay_user"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yed_pay_setting)

        initCommon()
        initEvent()
    }

    private fun initCommon() {
        setSupportActionBar(newToolbar)
        rightItem.text = getString(R.string.TXT_App_Register)

        // Also run in onDestroy, so the view is cleared both before it is set up and when it is
        // torn down.
        ClearWebViewUtils.onClear(connectWebView, this)
        connectWebView.settings.javaScriptEnabled = true
        connectWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        connectWebView.settings.domStorageEnabled = true
        connectWebView.settings.useWideViewPort = true
        connectWebView.settings.loadWithOverviewMode = true
        // Makes each load fetch from the network instead of reusing a cached page.
        connectWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        connectWebView.webViewClient = object : MyWebViewClient(this) {

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {

                val redirectUrl = request?.url?.path ?: ""
                AppUtils.shared.takeIf { it.isDebug() }?.let {
                    Log.i(javaClass.simpleName, "shouldOverrideUrlLoading url -> $redirectUrl")
                }
                // Returning true below cancels every other navigation in the WebView, so only a
                // matching path is let through.
                if (this@YedPaySettingActivity.redirectUrl.contains(redirectUrl)) {
                    isHiddenLoading = false
                    getYedUserInfo()
                    view?.loadUrl("")
                    return false
                }

                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (isHiddenLoading) {
                    hideLoading()
                }
            }
        }

        connectWebView.loadUrl(url)
    }

    private fun initEvent() {
        // Toolbar navigation taps go through the same path as the system back button.
        newToolbar.navigationClicks()
            .subscribe {
                onBackPressed()
            }.addTo(compositeDisposable)

        // Opens a fixed form in the external browser instead of the WebView.
        rightItem.setOnShakeProofClickListener {
            val url = "https://merchant.yedpay.com/forms/gj4En8ql3ZwSlxMBQ3"
            OpenUrlUtils.shared.openBrowser(url)
        }.addTo(compositeDisposable)
    }

    private fun getYedUserInfo() {
        showLoading()
        // wait 10 seconds, then poll the user info
        lifecycleScope.launch {
            // Runs in lifecycleScope, so the wait and the poll are cancelled if the activity is
            // destroyed first.
            delay(10000L)
            getUserInfo()
        }
    }

    private fun getUserInfo() {

        lifecycleScope.launch {
            flow {

                val accessToken = PreferencesManager.shared.readStringData(ACCESS_TOKEN)

                // The call returns a model, a next path and an error together; this runs on the IO
                // dispatcher because of flowOn below.
                val (userModel, requestPath, errorMessage) = RxServiceFactory.shared.onPollYedUserInfo(
                    this@YedPaySettingActivity.requestPath,
                    accessToken
                )

                // Throwing sends a server error to catch instead of collect.
                errorMessage?.let {
                    throw it
                }

                emit(Pair(userModel, requestPath))

            }
                .flowOn(Dispatchers.IO)
                .catch { t ->
                    hideLoading()
                    // A throwable without a message only closes the loading dialog, with no
                    // message and no retry offered.
                    t.message?.let {
                        showMessageDialog(this@YedPaySettingActivity, it)
                    }

                }.collect { pair ->
                    hideLoading()
                    val userModel = pair.first
                    if (userModel == null) {
                        // The first and second empty results give counts 1 and 2 and a retry
                        // dialog; the third gives 3, which is over 2, so only the cancel dialog
                        // appears.
                        retryCount += 1
                        pair.second?.let {
                            requestPath = it
                        }
                        if (retryCount > 2) {
                            showCancelConnectDialog()
                        } else {
                            showRetryDialog()
                        }
                    } else {
                        // If there is no current account, no model is stored and
                        // onUpdateAccountInfo receives null.
                        val me = App.me.account
                        me?.yedPayModel = userModel
                        onUpdateAccountInfo(me)
                        // A sticky post is kept for subscribers that register after this activity
                        // finishes.
                        EventBus.getDefault()
                            .postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.Yed))
                        startActivity<YedPayChangeMethodActivity>()
                        finish()
                    }
                }
        }
    }

    private fun showRetryDialog() {
        val error = getString(R.string.TXT_Store_Payment_Connect_Yed_Pay_Error)
        showConfirmDialog(
            this,
            error,
            R.string.TXT_Subscription_Purchase_Product_Error_Title,
            R.string.TXT_APP_Cancel,
            false
        ) {
            // Confirming polls again at once, without the ten-second wait, using the latest
            // requestPath.
            if (it) {
                showLoading()
                getUserInfo()
            } else {
                finish()
            }
        }
    }

    private fun showCancelConnectDialog() {
        val error = getString(R.string.TXT_Store_Payment_Connect_Yed_Pay_Error)
        // Has a single button and can't be dismissed any other way, so leaving the screen is the
        // only way out.
        MaterialDialog.Builder(this)
            .content(error)
            .positiveColor(ContextCompat.getColor(this, R.color.COLOR_Theme_Green))
            .positiveText(getString(R.string.TXT_APP_Cancel))
            .cancelable(false)
            .canceledOnTouchOutside(false)
            .onPositive { dialog, _ ->
                dialog.dismiss()
                finish()
            }.show()
    }

    private fun showLoading() {
        if (loadingDialog == null) {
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

    private fun hideLoading() {
        loadingDialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the toolbar and button subscriptions, then clears the WebView and removes it
        // from its parent before destroying it.
        compositeDisposable.dispose()
        ClearWebViewUtils.onClear(connectWebView, this)
        rootView.removeView(connectWebView)
        connectWebView.destroy()
    }

    override fun attachBaseContext(newBase: Context?) {
        // The language update is applied to the base context before the activity's resources are
        // used.
        super.attachBaseContext(newBase?.let { it ->
            LanguageUtil.updateLanguage(it)
        })
    }

}
