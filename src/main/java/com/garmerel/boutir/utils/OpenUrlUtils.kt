/*
 * Opens a URL or a prebuilt intent through a system chooser, started from the activity
 * FinishActivityManager reports as current. If it reports none, nothing is started. A lazily
 * created single instance is reached through shared.
 */
package com.garmerel.boutir.utils

import android.content.Intent
import android.net.Uri
import com.garmerel.boutir.manager.FinishActivityManager

class OpenUrlUtils {

    fun openBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        FinishActivityManager.shared.currentActivity()?.startActivity(Intent.createChooser(intent, "Choose browser"))
    }

    fun openBrowser(intent: Intent, title: String = "Choose browser") {
        FinishActivityManager.shared.currentActivity()?.startActivity(Intent.createChooser(intent, title))
    }

    companion object {
        val shared by lazy { Holder.instance }
    }

    private object Holder {
        val instance = OpenUrlUtils()
    }
}
