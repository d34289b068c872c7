/*
 * Opens a server-hosted customer web page in a WebView and hands control back to the caller when
 * the user leaves it. The intent's "page" extra picks the page, and the URL's query carries the
 * stored access token and the app language. Leaving happens through the back key or when the page
 * navigates to a path containing "exit". Both routes post the same sticky tier-change event and
 * finish. Certificate errors pause loading until the user chooses in a dialog whether to continue.
 */
package com.garmerel.boutir.activity.people

import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForPeople
import com.garmerel.boutir.data.PrefManager
import com.garmerel.boutir.manager.LogManager
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import org.greenrobot.eventbus.EventBus

class PeopleHomeConversionActivity : BaseActivity() {

    /**
     * Each constant's path is the last URL segment, appended after /webviews/customer/ in
     * onCreate.
     */
    enum class StaringPage(val path: String) {
        Intro("intro"),
        Convert("convert"),
        Import("import")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_people_home_coversion)

        // The extra must be present and be a StaringPage, because the non-null cast throws on a
        // missing extra.
        val page = intent.getSerializableExtra("page") as StaringPage

        // Every "/apis" is stripped from SERVER, so a SERVER of X/apis with page Import gives
        // X/webviews/customer/import?btuser_access_token=…&lang=…; SERVER being null throws here.
        val url = "${App.SERVER!!.replace("/apis", "")}/webviews/customer/${page.path}?" +
                "btuser_access_token=${PrefManager.getAccessToken()}&" +
                "lang=${LanguageUtil.appLanguageType.identifier}"

        // The query string carries the access token, so it is left out of the log
        LogManager.shared.info("PeopleHomeConversionActivity ${url.substringBefore("?")}")

        // The clients are attached before loadUrl, so the first load and all later in-page
        // navigation already pass through webViewClient.
        findViewById<WebView>(R.id.webView).setWebViewClient(webViewClient)
        findViewById<WebView>(R.id.webView).setWebChromeClient(webChromeClient)
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true

        findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    /**
     * The event is posted sticky, so a subscriber that registers after this activity finishes
     * still receives it; super is not called, and finish() closes the screen directly.
     */
    override fun onBackPressed() {
        EventBus.getDefault().postSticky(EventConstantForPeople.onUpdateDataWithChangeTier(true))
        finish()
    }

    private val webViewClient = object : WebViewClient() {

        // On API 21 and above, any request path containing "exit" (for example
        // /webviews/customer/exit) counts as leaving; returning true keeps the WebView from
        // loading it. Other paths, and all requests on older versions, go to the default handling.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val path = request?.url?.path ?: ""
                LogManager.shared.info("shouldOverrideUrlLoading: $path")

                if (path.contains("exit")) {
                    onBackPressed()
                    return true
                }
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        // The dialog title stays generic, while the message names the reason for the four listed
        // primary errors and keeps the generic text for any other; the continue-anyway text is
        // appended in every case.
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            val builder = MaterialDialog.Builder(this@PeopleHomeConversionActivity)
            var tile = getString(R.string.TXT_WebView_SSL_Cert_Error_Handle_Prompt_Title)
            when (error?.primaryError) {
                SslError.SSL_UNTRUSTED -> tile = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_NotTrusted)
                SslError.SSL_EXPIRED -> tile = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Expired)
                SslError.SSL_IDMISMATCH -> tile = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Mismatch)
                SslError.SSL_NOTYETVALID -> tile = getString(R.string.TXT_WebView_SSL_Cert_Error_Prompt_Not_Yet_Valid)
            }
            // For example, SSL_EXPIRED gives the expired-certificate text followed by the
            // continue-anyway text.
            tile += getString(R.string.TXT_WebView_SSL_Cert_Error_Coutinue_Anyway_Title)
            builder.title(R.string.TXT_WebView_SSL_Cert_Error_Handle_Prompt_Title)
            builder.content(tile)
            builder.positiveColor(ColorUtils.shared.queryThemePrimaryColor(this@PeopleHomeConversionActivity))
            builder.negativeColor(ColorUtils.shared.getColor(this@PeopleHomeConversionActivity, R.color.COLOR_Disable_Grey))
            builder.contentColor(ColorUtils.shared.getColor(this@PeopleHomeConversionActivity, R.color.COLOR_Text_Grey))
            builder.positiveText(R.string.TXT_APP_Continue)
            builder.negativeText(R.string.TXT_APP_Cancel)
            // proceed() lets the WebView load the page despite the error, and cancel() stops that
            // load.
            builder.onPositive { dialog: MaterialDialog, _: DialogAction ->
                dialog.dismiss()
                handler?.proceed()
            }
            builder.onNegative { dialog: MaterialDialog, _: DialogAction ->
                dialog.dismiss()
                handler?.cancel()
            }
            builder.show()
        }
    }

    /**
     * A default WebChromeClient with no overridden callbacks.
     */
    private val webChromeClient = WebChromeClient()
}
