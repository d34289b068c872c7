/*
 * Runs a connection flow in a WebView built at runtime: it loads a start URL passed in the intent
 * and watches every navigation for one whose URL contains a redirect URL. When that redirect
 * appears, the screen either waits, fetches a new pair of start and redirect URLs from a service
 * and loads the new start page in the same view, or calls FinishActivityManager with HomeActivity,
 * opens FireworkTemplateActivity and finishes. A loading dialog opens at each page start, and the
 * isHiddenLoading flag keeps it open across the redirect and the wait. The toolbar's back clicks
 * come through an Rx subscription kept in a composite disposable.
 */
package com.garmerel.boutir.activity.store.firework

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getFireworkBusinessSetupUrl
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.MyWebViewClient
import com.garmerel.boutir.utils.MyWebViewCookies
import com.garmerel.boutir.utils.showMessageDialog
import com.garmerel.boutir.widget.MyWebView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.addTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import org.jetbrains.anko.startActivity

class ConnectFireworkActivity : AppCompatActivity() {
    internal lateinit var connectWebView: MyWebView

    internal lateinit var connectUrl: String
    internal lateinit var redirectUrl: String
    /**
     * Picks the branch taken when the redirect URL is seen: true means fetch new setup URLs, false
     * means go to the template screen. It is set to false once fetched URLs are loaded, so the
     * next redirect match takes the other branch.
     */
    internal var isConnectFirework = false

    /**
     * While false, onPageFinished leaves the loading dialog open, so the dialog stays up from the
     * redirect through the delayed fetch.
     */
    private var isHiddenLoading = true
    private lateinit var cookieManager: MyWebViewCookies
    private val compositeDisposable by lazy { CompositeDisposable() }
    /**
     * Built on the first showLoading call and reused after that, so the dialog is configured only
     * once.
     */
    private var loadingDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_firework)
        initCommon()
        val newToolbar: ThemeToolbar = findViewById(R.id.newToolbar)
        newToolbar.navigationClicks().subscribe {
            this.onBackPressed()
        }.addTo(compositeDisposable)
    }

    override fun onDestroy() {
        connectWebView.onDestroy()
        super.onDestroy()
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { LanguageUtil.updateLanguage(it) })
    }

    private fun initCommon() {
        setSupportActionBar(findViewById(R.id.newToolbar))
        // Missing extras become empty strings. An empty redirectUrl matches every request, because
        // contains("") is always true.
        connectUrl = intent.getStringExtra("ConnectFireworkURL") ?: ""
        redirectUrl = intent.getStringExtra("ConnectFireworkRedirectUrl") ?: ""
        isConnectFirework = intent.getBooleanExtra("IsConnectFireworkKey", false)

        connectWebView = MyWebView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }
        findViewById<LinearLayout>(R.id.containerView).addView(connectWebView)
        connectWebView.settings.useWideViewPort = true
        connectWebView.settings.allowContentAccess = true
        connectWebView.settings.allowContentAccess = true
        connectWebView.settings.userAgentString = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/89.0.4389.105 Mobile Safari/537.36"

        connectWebView.webViewClient = object : MyWebViewClient(this) {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val requestUrl = request?.url?.toString() ?: ""
                val message = "shouldOverrideUrlLoading url -> $requestUrl"
                if (AppUtils.shared.isDebug()) {
                    Log.i(javaClass.simpleName, message)
                }
                // This is a substring match, so a request URL that adds query parameters after the
                // redirect URL still counts as the redirect.
                if (requestUrl.contains(redirectUrl)) {
                    isHiddenLoading = false
                    if (isConnectFirework) {
                        onDelayCall()
                    } else {
                        FinishActivityManager.shared.finishTargetAfterActivity(HomeActivity::class.java)
                        startActivity<FireworkTemplateActivity>()
                        finish()
                    }
                }
                // Every request, including the redirect, is loaded by hand into this view and true
                // is returned. Navigation therefore stays inside this WebView and never goes to
                // another app.
                view?.loadUrl(requestUrl)
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Shown at every page start. Only onPageFinished, with isHiddenLoading true, or
                // the fetch result closes it.
                showLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (isHiddenLoading) {
                    hideLoading()
                }
            }
        }

        cookieManager = MyWebViewCookies(this)
        cookieManager.initialCookieManager(webView = connectWebView)
        connectWebView.loadUrl(connectUrl)
    }

    /**
     * The coroutine belongs to lifecycleScope, so it is cancelled if the activity is destroyed
     * during the five-second wait. getBusinessSetupUrl only launches another coroutine and returns
     * at once, so isHiddenLoading goes back to true before the fetch finishes.
     */
    private fun onDelayCall() {
        showLoading()
        // Wait before requesting the business setup URL
        lifecycleScope.launch {
            delay(5000L)
            getBusinessSetupUrl()
            isHiddenLoading = true
        }
    }

    private fun getBusinessSetupUrl() {
        lifecycleScope.launch {
            flow {
                // The token read and the service call run on the IO dispatcher because of flowOn.
                // In the result triple, first is the new start URL and second is the new redirect
                // URL. A non-null third is thrown so that catch handles it.
                val token = PreferencesManager.shared.readStringData(ACCESS_TOKEN)
                val getSetupUrlData =
                    RxServiceFactory.shared.getFireworkBusinessSetupUrl(token = token)
                if (getSetupUrlData.third == null) {
                    emit(Pair(getSetupUrlData.first, getSetupUrlData.second))
                } else {
                    throw getSetupUrlData.third as Throwable
                }
            }
                .flowOn(Dispatchers.IO)
                .onStart { showLoading() }
                .catch {
                    hideLoading()
                    // A failure with a null message only closes the dialog and shows no text.
                    it.message?.let { message -> showMessageDialog(this@ConnectFireworkActivity, message) }
                }
                .collect { setupUrlData ->
                    hideLoading()
                    connectUrl = setupUrlData.first
                    redirectUrl = setupUrlData.second
                    connectWebView.loadUrl(connectUrl)
                    // Cleared so that when the newly loaded flow reaches its redirect, the user
                    // goes on to the template screen instead of fetching again.
                    isConnectFirework = false
                }
        }
    }

    internal fun showLoading() {
        // Showing a dialog on a destroyed or finishing activity would fail, so the call is skipped
        // in those states.
        if (!isDestroyed && !isFinishing) {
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
    }

    internal fun hideLoading() {
        // Does nothing if no dialog was ever built.
        loadingDialog?.dismiss()
    }
}
