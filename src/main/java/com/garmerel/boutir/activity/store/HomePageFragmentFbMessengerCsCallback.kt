/*
 * Confirmation callback: when the user agrees, it opens the customer service channel URL from the
 * shared config in a browser. A refusal does nothing.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.utils.OpenUrlUtils

internal object HomePageFragmentFbMessengerCsCallback : (Boolean) -> Unit {

    override fun invoke(isOk: Boolean) {
        if (isOk) {
            OpenUrlUtils.shared.openBrowser(ConfigManager.shared.csChannelUrl)
        }
    }
}
