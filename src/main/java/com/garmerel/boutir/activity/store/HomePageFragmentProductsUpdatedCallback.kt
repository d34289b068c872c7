/*
 * When confirmed, this posts a sticky ProductsUpdated event on the default EventBus, so
 * subscribers that register later still receive the latest one.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.app.EventConstant
import org.greenrobot.eventbus.EventBus

internal object HomePageFragmentProductsUpdatedCallback : (Boolean) -> Unit {

    override fun invoke(isOk: Boolean) {
        if (isOk) {
            EventBus.getDefault().postSticky(EventConstant.ProductsUpdated())
        }
    }
}
