/*
 * Function object that maps a StorePaymentOption to its bankName, for use as a selector.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.activity.store.models.StorePaymentOption

internal object BankNameSelector : (StorePaymentOption) -> String {
    override fun invoke(it: StorePaymentOption): String {
        return it.bankName
    }
}
