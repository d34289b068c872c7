/*
 * Loads the page given in the url extra into a web view that has JavaScript and DOM storage on.
 * The page's start and finish drive the activity's loading indicator. On destroy the web view is
 * detached from its parent, stopped and destroyed before the activity's own teardown.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.widget.NToolbar

/**
 * Shows an ad preview page in a web view. Started with the page in "url"; "IsHiddenTitleKey" true
 * leaves the toolbar without its title.
 */
class PreviewAdWebActivity : BasicActivity() {

    /**
     * Read lazily from the intent. It is null when no url extra was passed, and then nothing is
     * loaded.
     */
    private val url by lazy { intent.getStringExtra("url") }

    private val isHiddenTitle by lazy { intent.getBooleanExtra("IsHiddenTitleKey", false) }

    override fun setLayout() = R.layout.activity_preview_ad_web

    override fun onBindView(savedInstanceState: Bundle?) {
        findViewById<NToolbar>(R.id.toolbar).run {
            if (isHiddenTitle) {
                title = ""
            }
            leftIconView.setOnClickListener { finish() }
        }

        findViewById<WebView>(R.id.webView).run {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            // Each page start shows the loading indicator and each page finish hides it.
            // onPageFinished skips the super call.
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    showLoading()
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    hideLoading()
                }
            }
            url?.let { loadUrl(it) }
        }
    }

    override fun onDestroy() {
        // The view is detached first because WebView.destroy() expects a view that is no longer in
        // the hierarchy. The safe call covers a layout that has no webView.
        findViewById<WebView>(R.id.webView)?.run {
            (parent as? ViewGroup)?.removeView(this)
            stopLoading()
            destroy()
        }
        super.onDestroy()
    }
}
