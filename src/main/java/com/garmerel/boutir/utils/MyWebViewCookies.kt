/*
 * Saves the WebView cookie string for a URL into preferences and later replays it into the shared
 * CookieManager for another URL. saveCookie stores the whole string under one key, and syncCookie
 * splits it on semicolons to set each pair, so syncCookie restores nothing until a save has run.
 */
package com.garmerel.boutir.utils

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import com.garmerel.boutir.manager.PreferencesManager

/**
 * There is one key, so each save overwrites the previous URL's cookies.
 */
private const val webViewCookiesKey: String = "WebViewCookiesKeys"

class MyWebViewCookies(val context: Context) {

    fun initialCookieManager(webView: WebView) {
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.apply {
            acceptCookie()
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
    }

    fun saveCookie(url: String) {
        val cookieManager: CookieManager = CookieManager.getInstance()
        val cookie = cookieManager.getCookie(url)
        // A null or empty cookie string leaves the earlier saved value in place.
        if(!cookie.isNullOrEmpty()) {
            PreferencesManager.shared.saveDefaultData(webViewCookiesKey, cookie)
        }
    }

    fun syncCookie(context: Context, url: String)
    {
        CookieManager.getInstance().run {
            setAcceptCookie(true)

            val webViewCookiesKeys = PreferencesManager.shared.readStringData(webViewCookiesKey)
            if (webViewCookiesKeys.isNotEmpty()) {
                for(cookies in webViewCookiesKeys.split(";")) {
                    // Trimming removes the space that follows each semicolon in the stored string.
                    val tempCookie = cookies.trim()
                    setCookie(url, tempCookie)
                }
            }
        }
    }
}
