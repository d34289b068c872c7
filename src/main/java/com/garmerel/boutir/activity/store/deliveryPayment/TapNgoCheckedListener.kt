/*
 * Reacts to presses on the TapNGO switch. Turning it on opens TapNGOSettingActivity, and turning
 * it off shows a confirm dialog whose answer TapNgoRemoveCallback handles, with this listener
 * passed in for access to the activity.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.option.TapNGOSettingActivity
import com.garmerel.boutir.widget.custom.InfoSwitchView
import org.jetbrains.anko.startActivity

class TapNgoCheckedListener(val activity: PaymentActivity)  :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only press-driven changes are handled, so a reset from code does not start the flow
        // again.
        if (buttonView?.isPressed != true) {
            return
        }
        if (isChecked) {
            // The switch is reset off before the setting screen opens, so the press alone does not
            // turn TapNGO on.
            activity.findViewById<InfoSwitchView>(R.id.acceptTapNGO).setChecked(false)
            activity.startActivity<TapNGOSettingActivity>()
        } else {
            activity.showConfirmDialog(
                "",
                activity.getString(R.string.TXT_Store_Payment_Tapngo_Confirm_Turn_Off),
                R.string.TXT_Confirm,
                R.string.TXT_APP_Cancel,
                false,
                false,
                completion = TapNgoRemoveCallback(this)
            )
        }
    }
}
