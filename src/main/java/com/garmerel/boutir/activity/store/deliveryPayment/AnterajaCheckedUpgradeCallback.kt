/*
 * Dialog callback for AnterajaCheckedListener: a true argument opens SubscriptionWebActivity from
 * the listener's activity, and false does nothing.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import org.jetbrains.anko.startActivity

internal class AnterajaCheckedUpgradeCallback(private val listener: AnterajaCheckedListener) :
    Function1<Boolean, Unit> {
    override fun invoke(isConfirmed: Boolean) {
        if (isConfirmed) {
            listener.activity.startActivity<SubscriptionWebActivity>()
        }
    }
}
