/*
 * Handles the user flipping the EF locker switch. Turning it on sets the switch back off and
 * starts locker pick-up setup for StoreShippingType.SFPickup. Turning it off asks for
 * confirmation, and EfLockerConfirmCallback finishes the change.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.widget.LockerItemCardView
import com.garmerel.boutir.activity.store.models.StoreShippingType

class EfLockerCheckedListener(val activity: DomesticPickUpBasicActivity) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(view: CompoundButton, isChecked: Boolean) {
        // Only react to changes made by the user, not programmatic ones
        if (!view.isPressed)
            // Switch changes made in code have isPressed false, so the reset below returns here
            // and does nothing.
            return

        // The switch is reset before the setup starts.
        if (isChecked) {
            activity.findViewById<LockerItemCardView>(R.id.efLockerView)
                    .toggleSwitchView.isChecked = false
            activity.toLockerPickUpSetting(StoreShippingType.SFPickup)
        } else {
            // The dialog has an empty title, and the activity stays open whichever button is
            // chosen.
            activity.showConfirmDialog("",
                    activity.getString(R.string.TXT_STORE_turn_off_ef_locker_option),
                    R.string.TXT_Confirm,
                    R.string.TXT_APP_Cancel,
                    finishActivity = false,
                    completion = EfLockerConfirmCallback(this))
        }
    }

}
