/*
 * Hosts a web form in a WebView built in code, choosing the form address by app language, and
 * shows a blocking loading dialog from each page start until that page finishes. When a page asks
 * for a file, the chrome client stores the WebView's callback and launches a system content
 * picker. The registered result handler turns the pick into URIs, answers the callback and then
 * clears it. The toolbar back button and a share button that sends the form address as text are
 * wired through subscriptions kept in one composite, which is cleared on destroy.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.MyWebViewClient
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.MyWebView
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.subscribeBy

class OtherAdServiceActivity : AppCompatActivity() {
    /**
     * Set once in initCommon by the language check; the share action sends this same value.
     */
    private lateinit var formUrl: String
    private lateinit var connectWebView: MyWebView
    /**
     * Holds the toolbar and share subscriptions so onDestroy can drop them together.
     */
    private val disposables by lazy {  CompositeDisposable() }
    /**
     * Built on the first page start and reused for every later page load.
     */
    private var loadingDialog: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_ad_service)
        initCommon()
        initEvent()
    }

    override fun attachBaseContext(newBase: Context?) {
        // Passes the base context through the language util when one is given; a null context is
        // passed on as null.
        super.attachBaseContext(newBase?.let { LanguageUtil.updateLanguage(it) })
    }

    override fun onDestroy() {
        // connectWebView is lateinit, so this relies on initCommon having run in onCreate.
        connectWebView.onDestroy()
        disposables.clear()
        super.onDestroy()
    }

    private fun initCommon() {
        setSupportActionBar(findViewById(R.id.newToolbar))

        // Hides the text item and shows the icon button as the share action instead.
        findViewById<ThemeTextView>(R.id.rightItem).visibility = View.GONE
        findViewById<AppCompatImageButton>(R.id.actionIconView).run {
            isVisible = true
            setImageResource(R.drawable.as_btn_float_share)
        }

        formUrl = when {
            LanguageUtil.isChinese() -> "https://form.jotform.com/212431335406445"
            else -> "https://form.jotform.com/212781824833056"
        }
        // The WebView is created here rather than in the layout, and it fills the container in
        // both directions.
        connectWebView = MyWebView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        findViewById<LinearLayout>(R.id.containerView).addView(connectWebView)

        connectWebView.settings.apply {
            // 启动 db storage API
            domStorageEnabled = true
            // 支持缩放(适配到当前屏幕)
            useWideViewPort = true
            allowContentAccess = true
            // 允许对文件进行访问
            allowFileAccess = true
            // 将图片调整到适合webview的大小
            loadWithOverviewMode = true
            // 支持js
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            // 设置可以访问文件
            allowFileAccess = true
        }
        // Each page start shows the dialog and each finish hides it, so several loads in a row
        // reuse the one dialog.
        connectWebView.webViewClient = object: MyWebViewClient(this) {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                hideLoading()
            }
        }
        connectWebView.webChromeClient = object: WebChromeClient(){
            // Returning true marks the alert as handled, so the page's alert shows no dialog.
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                return true
            }

            // Returning true tells the WebView that the app will answer filePathCallback itself,
            // which the result handler does.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Kept in a field because the answer arrives later, in chooserVideosResult.
                uploadMessageAboveL = filePathCallback
                openImageChooserActivity(fileChooserParams)
                return true
            }
        }
        connectWebView.loadUrl(formUrl)
    }

    private fun initEvent() {
        // toolbar back
        disposables.add(
            findViewById<ThemeToolbar>(R.id.newToolbar).navigationClicks()
                .subscribeBy(
                    onError = {},
                    onNext = {
                        onBackPressed()
                    }
                )
        )

        // share
        disposables.add(findViewById<AppCompatImageButton>(R.id.actionIconView).setOnShakeProofClickListener {
            // Shares the form address as plain text through the system chooser, with an empty
            // chooser title.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, formUrl)
            startActivity(Intent.createChooser(intent, ""))
        })
    }

    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null

    private fun openImageChooserActivity(fileChooserParams: WebChromeClient.FileChooserParams?) {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)

        val acceptTypes: Array<out String> = fileChooserParams?.acceptTypes ?: arrayOf()
        if (acceptTypes.firstOrNull()?.contains("image") == true) {
            i.type = "image/*"
        } else if (acceptTypes.firstOrNull()?.contains("video") == true) {
            i.type = "video/*"
        } else {
            i.type = "*/*"
        }
        chooserVideosResult.launch(Intent.createChooser(i, "Image Chooser"))
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * activity result API requires.
     */
    private val chooserVideosResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->

        var results: Array<Uri>? = null

        // Check that the response is a good one
        if (result.resultCode == Activity.RESULT_OK && uploadMessageAboveL != null) {
            result.data?.let { data ->
                val dataString = data.dataString
                val clipData = data.clipData
                if (clipData != null) {
                    results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                }
                // When both clip data and a data string are present, this assignment runs last, so
                // the result is that single URI.
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }
            }
        }

        // The callback is answered even when the pick failed or was cancelled, with null in that
        // case. It is then cleared so a later chooser starts fresh.
        uploadMessageAboveL?.onReceiveValue(results)
        uploadMessageAboveL = null
    }

    private fun showLoading() {
        // Skips showing once the activity is finishing or destroyed, since a page event can arrive
        // after that.
        if (isDestroyed || isFinishing) return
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
        // Does nothing if no page load has started yet.
        loadingDialog?.dismiss()
    }
}
