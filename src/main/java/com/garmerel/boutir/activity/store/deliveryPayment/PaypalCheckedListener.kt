/*
 * Reacts to presses on the PayPal switch. Turning it on opens the PayPal option page, and turning
 * it off shows a confirm dialog whose answer PaypalRemoveCallback handles.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.showMessageDialog

class PaypalCheckedListener(val activity: PaymentActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Changes not made by a press, such as ones set from code, are ignored.
        if (buttonView?.isPressed != true) {
            return
        }

        if (isChecked) {
            activity.goToPayPalOptionPage(null)
        } else {
            activity.showMessageDialog(
                R.string.TXT_Confirm,
                R.string.TXT_APP_Cancel,
                R.string.TXT_STORE_turn_off_paypal_option,
                false,
                PaypalRemoveCallback(this)
            )
        }
    }
}
