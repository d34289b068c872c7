/*
 * Reacts to the user flipping the Atome switch on the payment screen. Turning it on opens
 * AtomeSettingActivity, and turning it off shows a confirm dialog whose answer
 * AtomeConfirmCallback handles, with this listener passed in so it can reach the activity.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.option.AtomeSettingActivity
import com.garmerel.boutir.widget.custom.InfoSwitchView
import org.jetbrains.anko.startActivity

class AtomeCheckedListener(val activity: PaymentActivity) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only changes made by a press get through, so a change made from code does not reopen a
        // screen or dialog.
        if (buttonView?.isPressed != true) {
            return
        }
        if (isChecked) {
            // The switch goes back off before the setting screen opens, so the press alone does
            // not turn the option on.
            activity.findViewById<InfoSwitchView>(R.id.acceptAtoMe).setChecked(false)
            activity.startActivity<AtomeSettingActivity>()
        } else {
            // Turning off needs confirmation, which AtomeConfirmCallback handles.
            activity.showConfirmDialog(
                "",
                activity.getString(R.string.TXT_Store_Turn_Off_Atome_Account_Option),
                R.string.TXT_Confirm,
                R.string.TXT_APP_Cancel,
                false,
                false,
                completion = AtomeConfirmCallback(this)
            )
        }
    }
}
