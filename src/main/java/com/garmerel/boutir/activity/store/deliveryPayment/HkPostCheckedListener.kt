/*
 * Handles the user flipping the HK Post pick-up switch. Turning it on sets the switch back off and
 * starts setup for StoreShippingType.hkPostPickup. Turning it off asks for confirmation, and
 * HkPostConfirmCallback finishes the change.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.widget.LockerItemCardView
import com.garmerel.boutir.activity.store.models.StoreShippingType

class HkPostCheckedListener(val activity: DomesticPickUpBasicActivity) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(view: CompoundButton, isChecked: Boolean) {
        // Only react to changes made by the user, not programmatic ones
        if (!view.isPressed)
            // Switch changes made in code have isPressed false, so the reset below returns here
            // and starts no second dialog.
            return

        if (isChecked) {
            activity.findViewById<LockerItemCardView>(R.id.hkPostPickUpView)
                    .toggleSwitchView.isChecked = false
            activity.toLockerPickUpSetting(StoreShippingType.hkPostPickup)
        } else {
            // The dialog has an empty title, and the activity stays open whichever button is
            // chosen.
            activity.showConfirmDialog("",
                    activity.getString(R.string.TXT_Sore_Delivery_Turn_Off_HK_Post_Pickup_Option),
                    R.string.TXT_Confirm,
                    R.string.TXT_APP_Cancel,
                    finishActivity = false,
                    completion = HkPostConfirmCallback(this))
        }
    }

}
