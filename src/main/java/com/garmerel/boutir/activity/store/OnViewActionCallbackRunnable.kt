/*
 * Posted three seconds after a sales tap with no account; when run, posts the sticky
 * HomePageDelayShowDialog event.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.app.EventConstant
import org.greenrobot.eventbus.EventBus

object OnViewActionCallbackRunnable : Runnable {
    override fun run() {
        EventBus.getDefault().postSticky(EventConstant.HomePageDelayShowDialog())
    }
}
