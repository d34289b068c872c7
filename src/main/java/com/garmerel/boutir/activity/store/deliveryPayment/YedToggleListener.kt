/*
 * Reacts to the Yed switch. Turning it on enables nothing directly: it sets the switch back to
 * unchecked and asks the view model for a Yed connect URL. Turning it off shows a confirm dialog
 * whose answer goes to YedConfirmCallback.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.custom.InfoSwitchView

internal class YedToggleListener(val activity: PaymentActivity) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Skips changes made in code, including the setChecked calls below and in
        // YedConfirmCallback.
        if (!button.isPressed) return
        if (isChecked) {
            activity.findViewById<InfoSwitchView>(R.id.acceptYed).setChecked(false)
            activity.paymentViewModel.getYedConnectUrl()
        } else {
            activity.showConfirmDialog(
                "",
                activity.getString(R.string.TXT_Store_Turn_Off_Yed_Account_Option),
                R.string.TXT_Confirm,
                R.string.TXT_APP_Cancel,
                false,
                false,
                completion = YedConfirmCallback(this)
            )
        }
    }

}
