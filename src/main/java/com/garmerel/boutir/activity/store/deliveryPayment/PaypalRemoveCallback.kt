/*
 * Handles the answer to the PayPal turn-off dialog. On yes it saves the store's payment options
 * with PayPal left out, and on no it turns the PayPal switch back on.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.google.gson.Gson
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.widget.custom.InfoSwitchView

class PaypalRemoveCallback(private val listener: PaypalCheckedListener) :
    (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it) {
            // Entries with a null type are dropped as well, and App.me.account must not be null
            // here or the call throws.
            val rest = App.me.account!!.storePaymentOptions.filter { it2 ->it2.type != null && it2.type != PaymentType.PayPal.identifier }
            val paymentMap = HashMap<String, Any>()
            // The remaining options are sent as a JSON string under store_payment_options.
            val data = Gson().toJson(rest)
            paymentMap["store_payment_options"] = data
            listener.activity.savePayment(paymentMap, PaymentType.PayPal)
        } else {
            listener.activity.findViewById<InfoSwitchView>(R.id.acceptPaypalView).setChecked(true)
        }
    }
}
