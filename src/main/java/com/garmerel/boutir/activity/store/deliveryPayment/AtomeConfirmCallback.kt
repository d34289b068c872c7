/*
 * Handles the answer to the turn-off-Atome dialog: confirm asks the payment view model to remove
 * Atome, cancel calls setChecked(true) on the acceptAtoMe switch.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.R
import com.garmerel.boutir.widget.custom.InfoSwitchView

internal class AtomeConfirmCallback(private val listener: AtomeCheckedListener) : (Boolean) -> Unit {

    override fun invoke(confirm: Boolean) {
        if (confirm) {
            listener.activity.paymentViewModel.onRemoveAtomePayment()
        } else {
            listener.activity.findViewById<InfoSwitchView>(R.id.acceptAtoMe).setChecked(true)
        }
    }

}
