/*
 * Closes the given CommonTipAlertView dialog when the view it is set on is clicked.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.view.View
import com.garmerel.boutir.widget.dialog.CommonTipAlertView

class DismissClickListener(private val dialog: CommonTipAlertView) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
