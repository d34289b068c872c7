/*
 * Builds a MaterialDialog that displays an item count, with a done button that dismisses it.
 */
package com.garmerel.boutir.activity.product.widget

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import kotlinx.android.synthetic.main.dialog_product_item_count.*

class ProductItemCountDialog {
    companion object {
        fun create(context: Context, count: Int): MaterialDialog {
            val previewDialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_product_item_count, false)
                .build()

            previewDialog.doneButton.setOnClickListener {
                previewDialog.dismiss()
            }

            // The count is shown as plain decimal text, for example 0 becomes "0".
            previewDialog.countTextView.text = count.toString()
            return previewDialog
        }
    }
}
