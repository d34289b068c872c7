/*
 * Dialog callback for AnterajaClickHandler: on true it starts SubscriptionWebActivity from the
 * handler's activity, and on false nothing opens.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import org.jetbrains.anko.startActivity

internal class AnterajaClickUpgradeCallback(private val handler: AnterajaClickHandler) :
    Function1<Boolean, Unit> {
    override fun invoke(isConfirmed: Boolean) {
        if (isConfirmed) {
            handler.activity.startActivity<SubscriptionWebActivity>()
        }
    }
}
