/*
 * Wipes WebView data by deleting the older webview databases and removing cookies and web storage.
 * It also clears the given view's cache, history and form data, and disables its JavaScript and
 * chrome client.
 */
package com.garmerel.boutir.utils

import android.content.Context
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebStorage
import android.webkit.WebView

object ClearWebViewUtils {
    fun  onClear(webView: WebView, context: Context) {
        context.deleteDatabase("webview.db")
        context.deleteDatabase("webviewCache.db")

        CookieSyncManager.createInstance(context)
        // Removal runs asynchronously and the callback's result is ignored.
        CookieManager.getInstance().removeAllCookies { value: Boolean? -> }
        CookieManager.getInstance().flush()

        CookieSyncManager.getInstance().sync()
        WebStorage.getInstance().deleteAllData()
        webView.webChromeClient = null
        webView.settings.javaScriptEnabled = false
        // Passing true also deletes disk cache files, not only memory.
        webView.clearCache(true)
        webView.clearHistory()
        webView.clearFormData()
    }
}
