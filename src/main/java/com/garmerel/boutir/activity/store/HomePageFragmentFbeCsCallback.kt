/*
 * When the answer is positive, this opens the configured customer service channel URL in a
 * browser. Otherwise it does nothing at all.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.utils.OpenUrlUtils

internal object HomePageFragmentFbeCsCallback : (Boolean) -> Unit {

    override fun invoke(isOk: Boolean) {
        if (isOk) {
            OpenUrlUtils.shared.openBrowser(ConfigManager.shared.csChannelUrl)
        }
    }
}
