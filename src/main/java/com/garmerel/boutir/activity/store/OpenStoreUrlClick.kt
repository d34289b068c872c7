/*
 * Opens the account's store URL in a browser on click. It does nothing when there is no account or
 * the URL is null or empty.
 */
package com.garmerel.boutir.activity.store

import android.view.View
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.OpenUrlUtils

internal object OpenStoreUrlClick : (View) -> Unit {

    override fun invoke(it: View) {
        with(App.me.account?.storeUrl ?: "") {
            if (length > 0) {
                OpenUrlUtils.shared.openBrowser(this)
            }
        }
    }

}
