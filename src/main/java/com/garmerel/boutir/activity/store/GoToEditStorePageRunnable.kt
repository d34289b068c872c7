/*
 * Posts a sticky HomePageDelayShowDialog event, which makes HomePageFragment show its logout
 * dialog.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.app.EventConstant
import org.greenrobot.eventbus.EventBus

object GoToEditStorePageRunnable : Runnable {
    override fun run() {
        EventBus.getDefault().postSticky(EventConstant.HomePageDelayShowDialog())
    }
}
