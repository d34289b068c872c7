/*
 * Handles the user flipping the Alfred locker switch. Turning it on sends the activity into locker
 * pick-up setup for StoreShippingType.AlfredLocker and sets the switch back off. Turning it off
 * asks for confirmation, and AlfredLockerConfirmCallback finishes the change.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.widget.LockerItemCardView
import com.garmerel.boutir.activity.store.models.StoreShippingType

class AlfredLockerCheckedListener(val activity: DomesticPickUpBasicActivity) : CompoundButton.OnCheckedChangeListener {

    /**
     * Switch changes made in code have isPressed false and stop at this guard, so the reset below
     * never reopens the dialog.
     */
    override fun onCheckedChanged(view: CompoundButton, isChecked: Boolean) {
        // Only react to changes made by the user, not programmatic ones
        if (!view.isPressed)
            return

        if (isChecked) {
            activity.toLockerPickUpSetting(StoreShippingType.AlfredLocker)
            // Unlike the other locker listeners, this one resets the switch only after starting
            // the setup.
            activity.findViewById<LockerItemCardView>(R.id.alfredLockerView)
                    .toggleSwitchView.isChecked = false
        } else {
            // The switch already reads off while the dialog is open; the callback either removes
            // the delivery option or turns the switch back on.
            activity.showConfirmDialog(
                    text = "",
                    message = activity.getString(R.string.TXT_STORE_turn_off_alfred_locker_option),
                    positiveText = R.string.TXT_Confirm,
                    negativeText = R.string.TXT_APP_Cancel,
                    finishActivity = false,
                    completion = AlfredLockerConfirmCallback(this)
            )
        }
    }

}
