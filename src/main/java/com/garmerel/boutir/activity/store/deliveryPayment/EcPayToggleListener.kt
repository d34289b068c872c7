/*
 * Handles a user flipping the EcPay switch: turning it on opens the activity's EcPay option page,
 * and turning it off asks for confirmation first.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.showMessageDialog

class EcPayCheckedListener constructor(val activity: PaymentActivity) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Changes made through setChecked in code leave isPressed false, so they return here
        // without opening pages or dialogs.
        if (!compoundButton.isPressed) {
            return
        }

        if (isChecked) {
            activity.goToECPayOptionPage(null)
        } else {
            // Turning EcPay off needs confirmation, and EcPayRemoveCallback handles the answer.
            activity.showMessageDialog(
                R.string.TXT_Confirm,
                R.string.TXT_APP_Cancel,
                R.string.TXT_STORE_turn_off_ec_pay_option,
                false,
                EcPayRemoveCallback(this)
            )
        }
    }
}
