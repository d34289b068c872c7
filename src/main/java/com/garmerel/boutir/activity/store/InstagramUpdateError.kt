/*
 * Error handler for the Instagram info update. It only logs the throwable at info level, and only
 * while AppUtils.isDebug() is true; nothing is shown to the user.
 */
package com.garmerel.boutir.activity.store

import android.util.Log
import com.garmerel.boutir.utils.AppUtils

internal class InstagramUpdateError(private val activity: StoreEditActivity) : (Throwable) -> Unit {

    override fun invoke(it: Throwable) {
        AppUtils.shared.apply {
            if (isDebug()) Log.i(StoreEditActivity::class.java.simpleName, "App.me.updateInstagramInfo.subscribe error -> $it")
        }
    }

}
