/*
 * On a confirmed turn-off, this asks the payment view model to remove the TapNGO option. On
 * cancel, it turns the TapNGO switch back on.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.R
import com.garmerel.boutir.widget.custom.InfoSwitchView

class TapNgoRemoveCallback(private val listener: TapNgoCheckedListener) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it) {
            listener.activity.paymentViewModel.onRemoveTapNGOOption()
        } else {
            listener.activity.findViewById<InfoSwitchView>(R.id.acceptTapNGO).setChecked(true)
        }
    }
}
