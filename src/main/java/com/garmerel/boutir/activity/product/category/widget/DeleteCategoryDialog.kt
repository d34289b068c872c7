/*
 * Builds a confirmation dialog from a custom layout. The delete button runs the caller's callback
 * and then dismisses. The close button only dismisses.
 */
package com.garmerel.boutir.activity.product.category.widget

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R

class DeleteCategoryDialog {
    companion object {
        fun create(context: Context, callBack: () -> Unit): MaterialDialog {
            val dialog = MaterialDialog.Builder(context)
                    .customView(R.layout.dialog_delete_category, false)
                    .build()

            // close button
            dialog.view.findViewById<ImageView>(R.id.closeButton).setOnClickListener {
                dialog.dismiss()
            }

            // delete button
            dialog.view.findViewById<TextView>(R.id.deleteButton).setOnClickListener {
                callBack.invoke()
                dialog.dismiss()
            }

            // Neither a touch outside nor the back key can close the dialog, so only the two
            // buttons end it.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            return dialog
        }
    }
}
