/*
 * Builds a single-button confirmation dialog on the shared common-info layout that shows only a
 * message given by string resource id, in blue at 16sp. Confirm dismisses the dialog and then runs
 * the optional callback. No cancel button is offered, and the dialog is returned unshown for the
 * caller to display.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.dialog

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.theme.ThemeTextView

object PaymeOptionConfirmDialog {

    fun create(
            context: Context, message: Int,
            callbacks: (() -> Unit)? = null
    ): MaterialDialog {
        val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_common_info, false).build()

        // The images, the title, the middle and other buttons and the bottom description are all
        // hidden. That leaves the message and the OK button as the only views this method fills.
        dialog.view.findViewById<AppCompatImageView>(R.id.imageView).visibility = View.GONE
        dialog.view.findViewById<AppCompatTextView>(R.id.title_View).visibility = View.GONE
        dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).visibility = View.GONE
        dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).text = context.getString(message)
        dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView)
                .setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Main_Blue_Text))
        // TextView.setTextSize(float) uses scaled pixels, so 16f means 16sp and follows the user's
        // font scale setting.
        dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).textSize = 16f
        dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).visibility = View.GONE
        dialog.view.findViewById<ThemeTextView>(R.id.middleButton).visibility = View.GONE
        dialog.view.findViewById<ThemeTextView>(R.id.otherButton).visibility = View.GONE
        dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).visibility = View.GONE
        // The OK button is relabelled Confirm, and its listener below is the only action the
        // dialog offers.
        dialog.view.findViewById<ThemeTextView>(R.id.okButton).text =
                context.getString(R.string.TXT_Confirm)

        dialog.view.findViewById<ThemeTextView>(R.id.okButton).setOnClickListener {
            dialog.dismiss()
            callbacks?.invoke()
        }
        return dialog
    }

}
