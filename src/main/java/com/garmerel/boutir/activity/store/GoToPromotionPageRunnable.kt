/*
 * Run after a delay by goToPromotionPage; posts the sticky HomePageDelayShowDialog event for
 * HomePageFragment.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.app.EventConstant
import org.greenrobot.eventbus.EventBus

object GoToPromotionPageRunnable : Runnable {
    override fun run() {
        EventBus.getDefault().postSticky(EventConstant.HomePageDelayShowDialog())
    }
}
