/*
 * Reacts to presses on the Xendit switch. Turning it on opens the Xendit edit flow, and turning it
 * off shows a confirm dialog whose answer XenditCloseCallback handles.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.showMessageDialog
import com.garmerel.boutir.widget.custom.InfoSwitchView

class XenditCheckedListener(val activity: PaymentActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView?.isPressed != true) {
            return
        }
        if (isChecked) {
            activity.toEditXendit()
            // The switch is set back off after the edit flow starts, so the press alone does not
            // turn Xendit on.
            activity.findViewById<InfoSwitchView>(R.id.xenditPayView).setChecked(false)
        } else {
            activity.showMessageDialog(
                R.string.TXT_Confirm,
                R.string.TXT_APP_Cancel,
                R.string.TXT_Store_Payment_Xendit_Confir_Turn_Off_Title, false, XenditCloseCallback(this)
            )
        }
    }
}
