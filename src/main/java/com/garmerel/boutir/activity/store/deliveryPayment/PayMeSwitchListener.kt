/*
 * Reacts to the PayMe switch: on opens the PayMe option page, and off asks for confirmation
 * through PayMeSwitchConfirmCallback.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.showMessageDialog

internal class PayMeSwitchListener(val activity: PaymentActivity) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Changes made in code rather than by a press are ignored, so re-checking the switch does
        // not loop back here.
        if (!button.isPressed) return
        if (isChecked) {
            activity.goToPayMeOptionPage()
        } else {
            activity.showMessageDialog(
                    R.string.TXT_Confirm, R.string.TXT_APP_Cancel, R.string.TXT_STORE_turn_off_payme_option,
                    false, PayMeSwitchConfirmCallback(this)
            )
        }
    }
}
