/*
 * Opens the account's store URL in a browser. A missing account or URL becomes an empty string,
 * and an empty string opens nothing.
 */
package com.garmerel.boutir.activity.store

import android.view.View
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.OpenUrlUtils

internal object OpenStoreLinkClick : (View) -> Unit {

    override fun invoke(v: View) {
        with(App.me.account?.storeUrl ?: "") {
            if (length > 0) {
                OpenUrlUtils.shared.openBrowser(this)
            }
        }
    }

}
