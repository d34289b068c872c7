/*
 * Reacts to the bank transfer switch: on opens the bank transfer option page, and off asks for
 * confirmation and passes the answer to BankTransferConfirmCallback.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.showMessageDialog

internal class BankTransferToggleListener(val activity: PaymentActivity) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // Skips changes made in code, such as the callback re-checking the switch, so they open no
        // page or dialog.
        if (!button.isPressed) return
        if (isChecked) {
            activity.goToBankTransferOptionPage()
        } else {
            activity.showMessageDialog(R.string.TXT_Confirm, R.string.TXT_APP_Cancel, R.string.TXT_STORE_turn_off_bank_account_option, false, BankTransferConfirmCallback(this))
        }
    }

}
