/*
 * Reacts to the FPS switch: on opens the FPS settings, and off asks for confirmation through
 * FpsConfirmCallback.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.showMessageDialog

internal class FpsToggleListener(val activity: PaymentActivity) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Only presses count, so the callback re-checking the switch in code does not run this
        // again.
        if (!button.isPressed) return
        if (isChecked) {
            activity.goToFPSSetting()
        } else {
            activity.showMessageDialog(R.string.TXT_Confirm, R.string.TXT_APP_Cancel, R.string.TXT_STORE_Turn_Off_FPS_Account_Option, false, FpsConfirmCallback(this))
        }
    }

}
