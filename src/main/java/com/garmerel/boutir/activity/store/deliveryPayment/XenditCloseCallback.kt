/*
 * On a confirmed turn-off, this asks the payment view model to close Xendit. On cancel, it turns
 * the Xendit switch back on.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.R
import com.garmerel.boutir.widget.custom.InfoSwitchView

class XenditCloseCallback(private val listener: XenditCheckedListener) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it) {
            listener.activity.paymentViewModel.onCloseXendit()
        } else {
            listener.activity.findViewById<InfoSwitchView>(R.id.xenditPayView).setChecked(true)
        }
    }
}
