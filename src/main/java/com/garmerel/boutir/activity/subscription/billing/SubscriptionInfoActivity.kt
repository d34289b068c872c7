/*
 * Loads the URL passed as the "openUrl" extra into a WebView with JavaScript on and a fixed user
 * agent. A single modal loading dialog is shown at each page start and hidden when the page
 * finishes. Certificate errors are put to the user in a MaterialDialog whose buttons either
 * proceed with or cancel the load through the SslErrorHandler. The toolbar's left icon closes the
 * activity, and onDestroy detaches and tears down the WebView.
 */
package com.garmerel.boutir.activity.subscription.billing

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.NToolbar

class SubscriptionInfoActivity : AppCompatActivity() {

    /**
     * Built lazily in showLoading and reused for every page load, so repeated page starts never
     * stack dialogs.
     */
    private var loadingDialog: MaterialDialog? = null

    /*
     * on create
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_scirption_info)
        initCommon()
    }


    override fun onResume() {

        super.onResume()
        // Re-applied on every resume, not just once in onCreate.
        findViewById<NToolbar>(R.id.toolbar).setBackgroundResource(R.color.COLOR_Plan_Nai)
    }

    override fun onDestroy() {

        super.onDestroy()

        if (findViewById<WebView>(R.id.webView) != null) {
            val parentView = findViewById<WebView>(R.id.webView).parent
            if (parentView != null) {
                (parentView as ViewGroup).removeView(findViewById<WebView>(R.id.webView))
            }

            findViewById<WebView>(R.id.webView).stopLoading()
            findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = false
            findViewById<WebView>(R.id.webView).clearHistory()
            findViewById<WebView>(R.id.webView).clearView()
            findViewById<WebView>(R.id.webView).removeAllViews()
            findViewById<WebView>(R.id.webView).destroy()
        }
    }



    /*
     * init common
     */
    private var requestUrl = ""
    private fun initCommon() {

        // A missing extra becomes an empty string, which is still passed to loadUrl.
        requestUrl = intent.getStringExtra("openUrl") ?: ""

        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        // Replaces the default user agent entirely, so the server sees only "android_app".
        findViewById<WebView>(R.id.webView).settings.userAgentString = "android_app"
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

                super.onPageStarted(view, url, favicon)
                showLoading()
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {

                val builder = MaterialDialog.Builder(this@SubscriptionInfoActivity as Context)
                var message = getString(R.string.TXT_WebView_SSL_Cert_Error_Handle_Prompt_Title)
                when (error.primaryError) {
                    SslError.SSL_NOTYETVALID -> message = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Not_Yet_Valid)
                    SslError.SSL_EXPIRED -> message = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Expired)
                    SslError.SSL_IDMISMATCH -> message = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Mismatch)
                    SslError.SSL_UNTRUSTED -> message = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_NotTrusted)
                }

                message += getString(R.string.TXT_WebView_SSL_Cert_Error_Coutinue_Anyway_Title)
                builder.title(R.string.TXT_WebView_SSL_Cert_Error_Handle_Prompt_Title)
                builder.content(message)
                builder.positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@SubscriptionInfoActivity as Context))
                builder.negativeColor(ColorUtils.shared.getColor(this@SubscriptionInfoActivity as Context, R.color.COLOR_Disable_Grey))
                builder.contentColor(ColorUtils.shared.getColor(this@SubscriptionInfoActivity as Context, R.color.COLOR_Text_Grey))
                builder.positiveText(R.string.TXT_Confirm)
                builder.negativeText(R.string.TXT_APP_Cancel)
                builder.onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                        dialog.dismiss()
                        // Proceed loads the page despite the certificate error. Cancel below stops
                        // that load. The load waits until the user picks one.
                        handler.proceed()
                    }
                })
                builder.onNegative(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
                        dialog.dismiss()
                        handler.cancel()
                    }
                })
                builder.show()

            }

            override fun onPageFinished(view: WebView?, url: String?) {

                // Skips dismissing once the activity is destroyed, since a late page-finished
                // callback can arrive after teardown.
                if (!isDestroyed) {
                    hideLoading()
                }
            }

        }

        // An empty chrome client adds no overrides of its own.
        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
        }
        // Loading starts only after both clients are set, so the first onPageStarted already shows
        // the dialog.
        findViewById<WebView>(R.id.webView).loadUrl(requestUrl)

        findViewById<NToolbar>(R.id.toolbar)
                .leftIconView
                .setOnClickListener { finish() }
    }

    /*
     * show loading
     */
    fun showLoading() {
        // The dialog is not cancelable, so it stays up until onPageFinished calls hideLoading.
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

    /*
     * hide loading
     */
    fun hideLoading() {
        // Does nothing if no page load has started, because the dialog is still null.
        loadingDialog?.dismiss()
    }
}
