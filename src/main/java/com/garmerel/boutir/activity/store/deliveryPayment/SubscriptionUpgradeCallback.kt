/*
 * Opens SubscriptionWebActivity when the user accepts the upgrade prompt. Declining does nothing,
 * since the switch was already set back off.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import org.jetbrains.anko.startActivity

class SubscriptionUpgradeCallback(private val listener: Stripe3dsCheckedListener) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if(it) {
            listener.activity.startActivity<SubscriptionWebActivity>()
        }
    }
}
