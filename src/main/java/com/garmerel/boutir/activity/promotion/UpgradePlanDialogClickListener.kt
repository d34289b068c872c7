/*
 * Closes the dialog on any button press, without checking which button.
 */
package com.garmerel.boutir.activity.promotion

import android.content.DialogInterface

private object UpgradePlanDialogClickListener :
    DialogInterface.OnClickListener {

    override fun onClick(dialog1: DialogInterface, which: Int) {
        dialog1.dismiss()
    }
}
