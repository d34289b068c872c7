/*
 * Runs an Instagram OAuth login inside an in-app web view and stores the resulting Instagram
 * profile on the current account. At startup the view model is asked for a login URL, which the
 * first observer loads into the web view. The web view client watches each navigation; once a URL
 * starts with the redirect URI, it takes the `code` and `state` query values and passes them to
 * the view model instead of loading that page. The exchange result arrives on the second observer,
 * which updates the account and shows a success dialog that reports back to the caller and closes
 * the activity.
 */
package com.garmerel.boutir.activity.product

import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.viewModels.InstagramOauthViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.model.OptionalModel
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.MyWebViewClient
import com.garmerel.boutir.utils.MyWebViewCookies
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.MyWebView
import org.koin.androidx.viewmodel.ext.android.viewModel

class InstagramOauthActivity : BasicActivity() {

    private val instagramOauthViewModel: InstagramOauthViewModel by viewModel()

    /**
     * Must come from the launching intent, because the redirect check dereferences it with !! on
     * every intercepted navigation.
     */
    private val redirectUri by lazy { intent.getStringExtra("redirectUri") }
    /**
     * Optional event-bus key; when absent, the success dialog simply finishes without posting a
     * result.
     */
    private val oauthInstagramResultKey by lazy { intent.getStringExtra("OauthInstagramResultKey") }

    /**
     * Built in code by initCommon, so onDestroy depends on onBindView having run first.
     */
    private lateinit var connectWebView: MyWebView

    private lateinit var cookieManager: MyWebViewCookies

    override fun setLayout() = R.layout.activity_instagram_oauth

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onDestroy() {
        connectWebView.onDestroy()
        super.onDestroy()
    }

    private fun initCommon() {
        needBackButton = true

        connectWebView = MyWebView(this)
        connectWebView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        findViewById<LinearLayout>(R.id.containerView).addView(connectWebView)

        connectWebView.settings.useWideViewPort = true;
        connectWebView.settings.allowContentAccess = true
        connectWebView.settings.allowContentAccess = true
        // Installed before any URL is loaded, so the login page and each later redirect pass
        // through this override.
        connectWebView.webViewClient = object : MyWebViewClient(this) {

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {

                val url = request?.url?.toString() ?: ""
                // Intercept the OAuth redirect and hand the code/state to the view model
                if (url.startsWith(redirectUri!!)) {
                    val uri = Uri.parse(url)
                    val code = uri.getQueryParameter("code")
                    val state = uri.getQueryParameter("state")
                    // For a URL like redirectUri + "?code=abc&state=xyz", this calls
                    // onIGAuth("abc", "xyz"); if either value is missing or empty, nothing is
                    // sent.
                    if (!code.isNullOrEmpty() && !state.isNullOrEmpty()) {
                        instagramOauthViewModel.onIGAuth(code, state)
                    }
                    // The redirect is consumed whether or not both values were present, so the web
                    // view never navigates to the redirect target itself.
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        cookieManager = MyWebViewCookies(this)
        cookieManager.initialCookieManager(connectWebView)
    }

    private fun initEvent() {

        // Handles the login-URL request; this is the first step of the flow and runs again
        // whenever reloadInstagramInfo is called.
        instagramOauthViewModel.reloadInstagramInfoLiveData.observe(this) { response ->
            when (response) {
                is ApiResult.Loading -> {
                    showLoading()
                }
                is ApiResult.Error -> {
                    hideLoading()
                    response.throwable.message?.let { showMessageDialog(it) }
                }
                is ApiResult.Loaded -> {
                    hideLoading()
                }
                is ApiResult.Success -> {
                    hideLoading()
                    // Assumes a successful response always carries a result with loginUrl.
                    connectWebView.loadUrl(response.result!!.loginUrl)
                }
                else -> {}
            }
        }

        instagramOauthViewModel.instagramOauthLiveData.observe(this) { response ->
            when (response) {
                is ApiResult.Loading -> {
                    showLoading()
                }
                is ApiResult.Error -> {
                    hideLoading()
                    val throwable = response.throwable as BTThrowable
                    // A 401 offers a confirm dialog; confirming calls reloadInstagramInfo, which
                    // fetches a fresh login URL through the observer above and restarts the login
                    // in the same web view.
                    if (throwable.errorCode == 401) {
                        showConfirmDialog(
                            "",
                            throwable.message,
                            R.string.TXT_Subscription_Purchase_Product_Error_Title,
                            R.string.TXT_APP_Cancel,
                            true,
                            canceledOnTouchOutside = false
                        ) {
                            if (it) {
                                instagramOauthViewModel.reloadInstagramInfo()
                            }
                        }
                    } else {
                        (response.throwable as BTThrowable).message?.let { error ->
                            showMessageDialog(error)
                        }
                    }
                }
                is ApiResult.Success -> {
                    hideLoading()
                    // Runs only when an account is signed in: the account object is updated in
                    // place and then re-emitted on rxAccount so its subscribers see the new
                    // Instagram data. The success dialog is shown even if there is no account.
                    App.me.account?.let {
                        it.instagramInfoModel = response.result
                        it.instagramId = response.result.username
                        App.me.rxAccount.onNext(OptionalModel(it))
                    }

                    openConnectSuccessDialog()

                }
                else -> {}
            }
        }

        // Called only after both observers are registered, so the first Loading and Success states
        // reach them.
        instagramOauthViewModel.reloadInstagramInfo()
    }

    private fun openConnectSuccessDialog() {
        // The dialog cannot be cancelled or dismissed by an outside tap, so the Done button is its
        // only way out.
        MaterialDialog.Builder(this)
            .customView(R.layout.dialog_ig_connect_success, false)
            .cancelable(false)
            .canceledOnTouchOutside(false)
            .build().apply {
                view.findViewById<TextView>(R.id.doneButton).setOnShakeProofClickListener {
                    dismiss()
                    // Posts true to the caller's key before finish, so the launching screen learns
                    // that the connection succeeded.
                    oauthInstagramResultKey?.let {
                        LiveEventBus.get(it, Boolean::class.java).post(true)
                    }
                    finish()
                }.addTo()
            }.show()
    }

}
