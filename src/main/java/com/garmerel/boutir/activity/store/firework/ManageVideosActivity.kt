/*
 * Shows the web page whose address arrives in an intent extra inside a WebView, and passes the
 * page's file-upload requests to the system content chooser. onCreate builds and configures the
 * WebView, sets up cookies, loads the page, then routes toolbar navigation clicks to back
 * handling. When the page asks for files, its callback is stored, a video chooser is launched, and
 * the result handler returns the chosen URIs, or null, before clearing the callback. A loading
 * dialog opens at each page start and closes when the page finishes. Going back posts true on the
 * event-bus key from the intent, when one is given.
 */
package com.garmerel.boutir.activity.store.firework

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.MyWebViewClient
import com.garmerel.boutir.utils.MyWebViewCookies
import com.garmerel.boutir.widget.MyWebView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy

class ManageVideosActivity : AppCompatActivity() {

    /**
     * A missing extra becomes an empty string, and that empty string is what gets passed to
     * loadUrl.
     */
    private val manageUrl by lazy { intent.getStringExtra("ManagerFireworkVideoURL") ?: "" }
    /**
     * Nullable; when the extra is absent, onBackPressed posts nothing.
     */
    private val upToRefreshPageKey by lazy { intent.getStringExtra("UpToRefreshPageKey") }
    private lateinit var cookieManager: MyWebViewCookies
    private lateinit var connectWebView: MyWebView
    /**
     * Holds the page's pending upload callback from onShowFileChooser until the chooser result
     * arrives, and is reset to null after each delivery.
     */
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    val disposables by lazy { CompositeDisposable() }
    private var loadingDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_manage_videos)

        initCommon()
        initEvent()
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.let { LanguageUtil.updateLanguage(it) })
    }
    override fun onBackPressed() {
        // Runs for hardware back and also for toolbar navigation, since initEvent calls this
        // method.
        upToRefreshPageKey?.let { LiveEventBus.get(it, Boolean::class.java).post(true) }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is destroyed first, then the toolbar subscription is cleared, and only then
        // does super.onDestroy run.
        connectWebView.onDestroy()
        disposables.clear()
        super.onDestroy()
    }

    private fun initCommon() {
        setSupportActionBar(findViewById<ThemeToolbar>(R.id.newToolbar))

        // webview
        connectWebView = MyWebView(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // The WebView is created in code and added to containerView, where it fills the container.
        findViewById<LinearLayout>(R.id.containerView).addView(connectWebView)

        connectWebView.settings.apply {
            domStorageEnabled = true
            useWideViewPort = true
            allowContentAccess = true
            allowFileAccess = true
            loadWithOverviewMode = true
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = true
            userAgentString = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/89.0.4389.105 Mobile Safari/537.36"
        }

        // Each page start opens the loading dialog and each page finish closes it; onPageFinished
        // does not call super.
        connectWebView.webViewClient = object : MyWebViewClient(this) {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                hideLoading()
            }
        }

        connectWebView.webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true means the app has taken the request, so this callback must later
                // be given a value, which the chooser result handler does.
                uploadMessageAboveL = filePathCallback
                openImageChooserActivity()
                return true
            }

            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Returning true stops WebView from showing its own alert dialog.
                return true
            }
        }

        // cookie
        cookieManager = MyWebViewCookies(this)
        // Cookie setup runs before the first loadUrl.
        cookieManager.initialCookieManager(connectWebView)
        connectWebView.loadUrl(manageUrl)
    }

    private fun initEvent() {
        // The subscription lives in disposables and is cleared in onDestroy.
        disposables += findViewById<ThemeToolbar>(R.id.newToolbar).navigationClicks()
            .subscribeBy(
                onNext = { onBackPressed() },
                onError = { },
            )
    }

    /**
     * Registered as a field initializer so it exists before the activity starts. On RESULT_OK with
     * a pending callback, clipData items become the URI array, for example three picked videos
     * give three URIs. A non-null dataString replaces that array with a single URI. A cancel or
     * missing data gives null.
     */
    private val chooserVideosResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { it ->
        val results =
            if (it?.resultCode == Activity.RESULT_OK && uploadMessageAboveL != null) {
                it?.data?.let { intent ->
                    val dataString = intent.dataString
                    val clipData = intent.clipData
                    var uris: Array<Uri>? = null
                    if (clipData != null) {
                        uris = Array(clipData.itemCount) { i->
                            clipData.getItemAt(i).uri
                        }
                    }
                    dataString?.let { uris = arrayOf(Uri.parse(dataString)) }
                    uris
                }
            } else null
        // A value is delivered even when it is null, and the field is then cleared so the next
        // request starts fresh.
        uploadMessageAboveL?.onReceiveValue(results)
        uploadMessageAboveL = null
    }

    private fun openImageChooserActivity() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        // Limits the picker to video MIME types.
        i.type = "video/*"
        chooserVideosResult.launch(Intent.createChooser(i, "Image Chooser"))
    }

    private fun showLoading() {
        // Nothing is shown once the activity is finishing or destroyed, because a dialog cannot
        // attach to a closing window.
        if(!isDestroyed && !isFinishing) {
            // The dialog is built once and reused for every later page load.
            if (null == loadingDialog) {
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

    private fun hideLoading() {
        // Does nothing if no dialog has been built yet.
        loadingDialog?.dismiss()
    }
}
