/*
 * Builds a Stripe IDR info dialog from a fixed layout. Its only action is a themed OK button that
 * dismisses it.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.dialog

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.Dialog.BasicDialog
import com.garmerel.boutir.utils.ColorUtils

class StripeIdrInfoDialog : BasicDialog() {

    /**
     * This is an instance method rather than a companion factory, so a StripeIdrInfoDialog must be
     * constructed first.
     */
    fun create(context: Context): MaterialDialog {
        val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_stripe_idr_info, false)
                .negativeColor(ColorUtils.shared.queryThemePrimaryColor(context))
                .negativeText(R.string.TXT_APP_Ok)
                .onNegative { dialog, _ -> dialog.dismiss() }
                .build()

        return dialog
    }

}
