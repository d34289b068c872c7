/*
 * Shows a web page in a WebView, taking the address and toolbar title from the intent extras "url"
 * and "title", each falling back to an empty string. onCreate sets up zoom, wide viewport and
 * JavaScript, attaches a MyWebViewClient, sets the title, loads the page, then wires the toolbar
 * buttons. The left icon closes the screen, and the right icon shares the activity title and url
 * as plain text through a chooser.
 */
package com.garmerel.boutir.activity

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.MyWebViewClient
import com.garmerel.boutir.widget.NToolbar

class WebActivity : AppCompatActivity() {

    /**
     * Read on first use, in onCreate at loadUrl, then reused by the share action.
     */
    private val url: String by lazy {
        this.intent.getStringExtra("url") ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_web)
        findViewById<WebView>(R.id.web_view).settings.apply {
            this.setSupportZoom(true)
            this.loadWithOverviewMode = true
            this.useWideViewPort = true
            this.builtInZoomControls = true
            this.javaScriptEnabled = true
            // Pinch zoom stays on through builtInZoomControls while the on-screen zoom buttons are
            // hidden.
            this.displayZoomControls = false
        }

        findViewById<WebView>(R.id.web_view).webViewClient = object : MyWebViewClient(this) {}
        findViewById<NToolbar>(R.id.toolbar).setTitle(this.intent.getStringExtra("title") ?: "")
        findViewById<WebView>(R.id.web_view).loadUrl(url)
        initEvent()
    }

    private fun initEvent() {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnClickListener {
            this.finish()
        }

        findViewById<NToolbar>(R.id.toolbar).rightIconView.setOnClickListener {
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_SUBJECT, this.title)
            share.putExtra(Intent.EXTRA_TEXT, this.url)
            this.startActivity(Intent.createChooser(share, this.title))
        }
    }
}
