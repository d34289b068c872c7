/*
 * Delayed action for the plan page: posts the sticky HomePageDelayShowDialog event when run.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.app.EventConstant
import org.greenrobot.eventbus.EventBus

object GoToMyPlanPageRunnable : Runnable {
    override fun run() {
        EventBus.getDefault().postSticky(EventConstant.HomePageDelayShowDialog())
    }
}
