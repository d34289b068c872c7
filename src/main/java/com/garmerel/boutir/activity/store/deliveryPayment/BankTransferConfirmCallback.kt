/*
 * Acts on the answer to the turn-off-bank-transfer dialog. On confirm it saves the account's
 * payment options minus every bank transfer entry. On cancel it re-checks the switch the user had
 * turned off.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.google.gson.Gson
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.widget.custom.InfoSwitchView

internal class BankTransferConfirmCallback(private val listener: BankTransferToggleListener) : (Boolean) -> Unit {

    override fun invoke(confirm: Boolean) {
        if (confirm) {
            // clear accountInfo bank settings
            val storePayments = App.me.account?.storePaymentOptions?.filter { it.type != PaymentType.BankTransfer.identifier } ?: emptyList()
            HashMap<String, Any>().apply {
                put("store_payment_options", Gson().toJson(storePayments))
                listener.activity.savePayment(this, PaymentType.BankTransfer)
            }
        } else {
            listener.activity.findViewById<InfoSwitchView>(R.id.acceptBankTransferView).getSwitchView().isChecked = true
        }
    }
}
