package com.garmerel.boutir.utils

import android.net.Uri

/**
 * One shared instance; Java reaches it as UrlUtils.Companion.getShared().
 */
class UrlUtils {

    private object Holder { val INSTANCE = UrlUtils() }

    companion object {
        val shared: UrlUtils by lazy { Holder.INSTANCE }
    }

    /**
     * The decoded value of the first query parameter named key, e.g. "abc" for key "code" in
     * "https://host/path?code=abc&state=x". Null when the url has no such parameter or is not a
     * hierarchical URL.
     */
    fun getValue(url: String?, key: String): String? {
        if (url.isNullOrEmpty()) return null
        return try {
            Uri.parse(url).getQueryParameter(key)
        } catch (e: UnsupportedOperationException) {
            null
        }
    }
}
