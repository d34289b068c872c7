/*
 * Dismisses the dialog on any button press; the which argument is ignored.
 */
package com.garmerel.boutir.activity.promotion

import android.content.DialogInterface

private object DuplicateDialogClickListener :
    DialogInterface.OnClickListener {


    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
