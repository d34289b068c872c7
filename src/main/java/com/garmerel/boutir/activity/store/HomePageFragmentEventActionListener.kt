/*
 * Opens the given action URL in a browser through the shared URL helper, passing the string on
 * unchanged.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.utils.OpenUrlUtils

internal object HomePageFragmentEventActionListener : (String) -> Unit {

    override fun invoke(actionUrl: String) {
        OpenUrlUtils.shared.openBrowser(actionUrl)
    }
}
