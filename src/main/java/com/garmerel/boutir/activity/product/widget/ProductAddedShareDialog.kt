/*
 * Builds a non-cancelable MaterialDialog from a custom layout and shows one of two content
 * variants depending on whether product info is missing.
 */
package com.garmerel.boutir.activity.product.widget

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import kotlinx.android.synthetic.main.widget_product_added_share.*

class ProductAddedShareDialog {
    companion object {
        fun create(context: Context, isMissingInfo : Boolean = false): MaterialDialog {
            val previewDialog = MaterialDialog.Builder(context)
                .customView(R.layout.widget_product_added_share, false)
                .build()

            // Missing info keeps the settings text and button and hides the share section;
            // otherwise only the share section stays.
            if (isMissingInfo) {
                previewDialog.shareInfoView.visibility = View.GONE
            } else {
                previewDialog.settingInfoView.visibility = View.GONE
                previewDialog.settingButton.visibility = View.GONE
            }

            // Back presses and outside touches are both ignored, so the dialog closes only when
            // dismissed in code.
            previewDialog.setCanceledOnTouchOutside(false)
            previewDialog.setCancelable(false)
            return previewDialog
        }
    }
}
