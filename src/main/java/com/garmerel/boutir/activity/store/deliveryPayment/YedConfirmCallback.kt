/*
 * Handles the answer to the turn-off-Yed dialog: confirm asks the payment view model to remove
 * Yed, cancel calls setChecked(true) on the acceptYed switch.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.R
import com.garmerel.boutir.widget.custom.InfoSwitchView

internal class YedConfirmCallback(private val listener: YedToggleListener) : (Boolean) -> Unit {

    override fun invoke(isConfirm: Boolean) {
        if (isConfirm) {
            listener.activity.paymentViewModel.onRemoveYedPayment()
        } else {
            listener.activity.findViewById<InfoSwitchView>(R.id.acceptYed).setChecked(true)
        }
    }

}
