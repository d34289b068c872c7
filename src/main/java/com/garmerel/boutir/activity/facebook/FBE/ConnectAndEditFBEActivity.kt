/*
 * Hosts a WebView that loads the URL passed in the intent's "RequestUrl" extra and watches where
 * it navigates. onCreate turns on JavaScript, DOM storage and wide-viewport settings, then
 * installs a client with three jobs. It shows a blocking progress dialog while pages load. It asks
 * the user whether to go on when an SSL certificate error occurs. When a navigation path contains
 * "/app-open", it posts true on the LiveEventBus key "UpdateFBEWithBrowserCallbackKey" and leaves
 * the screen. The toolbar's left icon closes the screen without posting anything.
 */
package com.garmerel.boutir.activity.facebook.FBE

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.widget.NToolbar

class ConnectAndEditFBEActivity : AppCompatActivity() {

    /**
     * Read lazily from the launching intent on first use; it is null when the extra is absent, and
     * then no page is loaded.
     */
    private val requestUrl by lazy { intent.getStringExtra("RequestUrl") }

    /**
     * Built on the first showLoading call and reused afterwards, so repeated page starts show the
     * same dialog rather than stacking new ones.
     */
    private var loadingDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_and_edit_f_b_e)
        initCommon()
        initEvent()
    }

    override fun attachBaseContext(newBase: Context?) {
        // The base context is replaced by whatever LanguageUtil.updateLanguage returns, so the
        // getString calls below resolve through it; a null base is passed on as null.
        val context = newBase?.let { LanguageUtil.updateLanguage(it) }
        super.attachBaseContext(context)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (findViewById<WebView>(R.id.webView) != null) {
            // Detaches the WebView from its parent view group before the teardown calls that
            // follow.
            findViewById<WebView>(R.id.webView)?.parent?.run {
                (this as ViewGroup).removeView(findViewById<WebView>(R.id.webView))
            }
            findViewById<WebView>(R.id.webView)?.stopLoading()
            findViewById<WebView>(R.id.webView)?.settings?.javaScriptEnabled = false
            findViewById<WebView>(R.id.webView)?.clearHistory()
            findViewById<WebView>(R.id.webView)?.removeAllViews()
            findViewById<WebView>(R.id.webView)?.destroy()
        }
    }

    private fun initCommon() {
        findViewById<WebView>(R.id.webView)?.settings?.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView)?.settings?.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webView)?.settings?.domStorageEnabled = true
        findViewById<WebView>(R.id.webView)?.settings?.useWideViewPort = true
        findViewById<WebView>(R.id.webView)?.settings?.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView)?.webViewClient = object : WebViewClient() {

            // Instead of deciding silently, this lets the user choose: Continue calls
            // handler.proceed() and Cancel calls handler.cancel().
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                val builder = MaterialDialog.Builder(this@ConnectAndEditFBEActivity)
                var error_string = getString(R.string.TXT_WebView_SSL_Cert_Error_Handle_Prompt_Title)
                // Maps the primary error to a specific message, and any unlisted code keeps the
                // generic title text. For example, SSL_EXPIRED gives the expired text followed by
                // the continue-anyway text from the next step.
                when (error.primaryError) {
                    SslError.SSL_UNTRUSTED -> error_string = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_NotTrusted)
                    SslError.SSL_EXPIRED -> error_string = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Expired)
                    SslError.SSL_IDMISMATCH -> error_string = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Mismatch)
                    SslError.SSL_NOTYETVALID -> error_string = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Not_Yet_Valid)
                }
                error_string += getString(R.string.TXT_WebView_SSL_Cert_Error_Coutinue_Anyway_Title)
                builder.title(R.string.TXT_WebView_SSL_Cert_Error_Handle_Prompt_Title)
                builder.content(error_string)
                builder.positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@ConnectAndEditFBEActivity))
                builder.negativeColor(ColorUtils.shared.getColor(this@ConnectAndEditFBEActivity, R.color.COLOR_Disable_Grey))
                builder.contentColor(ColorUtils.shared.getColor(this@ConnectAndEditFBEActivity, R.color.COLOR_Text_Grey))
                builder.positiveText(R.string.TXT_APP_Continue)
                builder.negativeText(R.string.TXT_APP_Cancel)
                builder.onPositive { dialog, _ ->
                    dialog.dismiss()
                    handler.proceed()
                }
                builder.onNegative { dialog, _ ->
                    dialog.dismiss()
                    handler.cancel()
                }
                builder.show()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // The path may be null because plain let is used here, so the null-safe contains
                // compared with true treats a missing path as no match.
                request?.url?.path.let {
                    // The web flow redirects to "/app-open" when done: notify listeners and close
                    if (it?.contains("/app-open") == true) {
                        LiveEventBus.get("UpdateFBEWithBrowserCallbackKey", Boolean::class.java).post(
                            true
                        )
                        // Posting before closing lets listeners refresh after the web flow reports
                        // completion.
                        this@ConnectAndEditFBEActivity.onBackPressed()
                        // Returning true stops the WebView from loading the "/app-open" URL
                        // itself.
                        return true
                    }
                }
                // Every other URL gets the default handling and keeps loading inside this WebView.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoading()
            }

            // Any page finish dismisses the dialog, including for pages whose start showed it
            // again.
            override fun onPageFinished(view: WebView?, url: String?) {
                hideLoading()
            }
        }
        requestUrl?.let {
            findViewById<WebView>(R.id.webView)?.loadUrl(it)
        }
        // Shown right away so the dialog covers the gap before the first onPageStarted callback;
        // it is the same dialog instance that onPageStarted reuses.
        showLoading()
    }

    private fun initEvent() {
        // Closing from the toolbar posts no event, so listeners only hear back through the
        // "/app-open" path.
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnClickListener {
            finish()
        }
    }

    fun showLoading() {
        // Not cancelable, so the user cannot dismiss it while a page loads.
        if (loadingDialog == null) {
            loadingDialog = MaterialDialog.Builder(this).content(R.string.TXT_APP_Loading)
                .progress(true, 0).widgetColor(
                    ColorUtils.shared.getColor(
                        this,
                        R.color.COLOR_Theme_Green
                    )
                ).cancelable(false)
                .progressIndeterminateStyle(false).build()
        }
        loadingDialog?.show()
    }

    fun hideLoading() {
        // Does nothing if showLoading has never built the dialog.
        if (loadingDialog != null) {
            loadingDialog?.dismiss()
        }
    }
}
