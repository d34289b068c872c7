/*
 * Acts on the answer to the turn-off-iPay dialog. On confirm it calls saveIPayPaymentOption with
 * false, then clears the cached merchant code, key and isAcceptiPay and refreshes the iPay status.
 * On cancel it re-checks the switch.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.widget.custom.InfoSwitchView

internal class IPayConfirmCallback(private val listener: IPayToggleListener) : (Boolean) -> Unit {

    override fun invoke(confirm: Boolean) {
        if (confirm) {
            listener.activity.showLoading()
            DataRepository.shared.saveIPayPaymentOption(
                "",
                "", false
            ) { _, ex ->
                listener.activity.hideLoading()
                // Only an error that carries a message stops here, and it leaves the cached
                // account untouched. An error whose message is null falls through to the local
                // clearing.
                ex?.message?.let {
                    listener.activity.showMessageDialog(it)
                    return@saveIPayPaymentOption
                }

                App.me.account?.iPayMerchantCode = ""
                App.me.account?.iPayMerchantKey = ""
                App.me.account?.isAcceptiPay = false
                listener.activity.onUpdateStatus(PaymentType.IPay)
            }
        } else {
            listener.activity.findViewById<InfoSwitchView>(R.id.acceptiPayView).getSwitchView().isChecked = true
        }
    }

}
