/*
 * Acts on the answer to the turn-off-PayMe dialog. Confirm passes onUpdatePayMeOption the
 * account's payment options minus PayMe, serialized as JSON under store_payment_options, and
 * cancel re-checks the switch.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.google.gson.Gson
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.widget.custom.InfoSwitchView

internal class PayMeSwitchConfirmCallback(private val listener: PayMeSwitchListener) : (Boolean) -> Unit {

    override fun invoke(confirm: Boolean) {
        if (confirm) {
            // With no account or option list this is empty and is sent as an empty JSON array.
            val storePayments = App.me.account?.storePaymentOptions?.filter { it.type != PaymentType.PayMe.identifier } ?: emptyList()
            val paymentOption = HashMap<String, Any>().apply {
                put("store_payment_options", Gson().toJson(storePayments))
            }
            listener.activity.onUpdatePayMeOption(paymentOption)
        } else {
            listener.activity.findViewById<InfoSwitchView>(R.id.acceptPayMeView).getSwitchView().isChecked = true
        }
    }
}
