/*
 * Dismisses the CommonTipAlertView it holds on any click and ignores the clicked view, which may
 * be null.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.view.View
import com.garmerel.boutir.widget.dialog.CommonTipAlertView

internal class AnterajaInfoDismissListener(private val dialog: CommonTipAlertView) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
