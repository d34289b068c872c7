/*
 * A WebView that wipes stored web data each time one is constructed and runs pages with JavaScript
 * and DOM storage enabled, always loading from the network. The one- and two-argument constructors
 * both pass through to the three-argument one, so the wipe always runs. onDestroy undoes the setup
 * and frees the view.
 */
package com.garmerel.boutir.widget

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView

class MyWebView : WebView {

  constructor(context: Context) : this(context, null)
  /**
   * Looks up the platform's webViewStyle attribute by name; getIdentifier returns 0 if it is not
   * found, which means no default style.
   */
  constructor(context: Context, attrs: AttributeSet?) : this(
    context,
    attrs,
    Resources.getSystem().getIdentifier("webViewStyle", "attr", "android")
  )

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  ) {
    context.deleteDatabase("webview.db")
    context.deleteDatabase("webviewCache.db")
    WebStorage.getInstance().deleteAllData()
    clearCookies()
    clearCache(true)
    clearFormData()
    clearHistory()
    clearSslPreferences()
    settings.javaScriptEnabled = true
    settings.javaScriptCanOpenWindowsAutomatically = true
    settings.domStorageEnabled = true
    // LOAD_NO_CACHE skips the cache for every load, matching the cache wipe above.
    settings.cacheMode = WebSettings.LOAD_NO_CACHE
  }

  /**
   * 如果有需要, 請在 Activity 的 onDestroy中呼叫這方法
   */
  fun onDestroy() {
    // The view is detached from its parent before destroy(), because a destroyed WebView should
    // not stay in the view tree.
    val mgr =parent
    if (mgr is ViewGroup) {
      mgr.removeView(this@MyWebView)
    }

    stopLoading()
    val webSettings = settings
    webSettings.javaScriptEnabled = false
    clearHistory()
    clearFormData()
    this.clearCache(true)
    removeAllViews()
    destroy()
    // This cookie removal is asynchronous; the empty callback ignores the result.
    CookieManager.getInstance().removeAllCookies {}
  }

  private fun clearCookies() {
    // With a null callback nothing is notified. flush() then writes the cleared cookie state to
    // storage.
    CookieManager.getInstance().removeAllCookies(null)
    CookieManager.getInstance().flush()
  }
}
