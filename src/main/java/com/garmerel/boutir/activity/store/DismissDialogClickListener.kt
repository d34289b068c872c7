/*
 * Click listener that only dismisses the dialog it was built with. The clicked view is ignored.
 */
package com.garmerel.boutir.activity.store

import android.view.View
import com.garmerel.boutir.widget.dialog.CommonTipAlertView

internal class DismissDialogClickListener(private val dialog: CommonTipAlertView) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
