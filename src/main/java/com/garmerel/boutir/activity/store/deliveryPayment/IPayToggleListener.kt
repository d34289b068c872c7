/*
 * Reacts to the iPay switch: on opens the iPay setup, and off asks for confirmation through
 * IPayConfirmCallback.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.showMessageDialog

internal class IPayToggleListener(val activity: PaymentActivity) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Ignores changes made in code, such as the callback re-checking the switch, which would
        // otherwise reopen this flow.
        if (!button.isPressed) return
        if (isChecked) {
            activity.goToIPay()
        } else {
           activity.showMessageDialog(R.string.TXT_Confirm, R.string.TXT_APP_Cancel, R.string.TXT_STORE_turn_off_IPay_option, false, IPayConfirmCallback(this))
        }
    }

}
