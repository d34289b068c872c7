/*
 * Finishes the HK Post pick-up turn-off dialog, using the activity held by the listener that
 * opened it.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.widget.LockerItemCardView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout

class HkPostConfirmCallback(val listener: HkPostCheckedListener) : (Boolean) -> Unit {

    override fun invoke(isConfirmed: Boolean) {
        if (isConfirmed) {
            // On confirm, the HK Post pick-up info view is passed to onRemoveDelivery.
            listener.activity.onRemoveDelivery(listener.activity.findViewById<ThemeLinearLayout>(R.id.hkPostPickUpInfoView))
        } else {
            // On cancel, the switch is set back on so it matches the option that stays enabled.
            listener.activity.findViewById<LockerItemCardView>(R.id.hkPostPickUpView)
                    .toggleSwitchView.isChecked = true
        }
    }

}
