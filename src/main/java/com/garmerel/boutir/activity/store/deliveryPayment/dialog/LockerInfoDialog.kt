/*
 * Shows a parcel locker info dialog whose image, title and description come from resource ids the
 * caller passes. Text in the description that matches a fixed locker URL is styled in the theme
 * colour and opens that URL in a browser when tapped. The OK button dismisses the dialog and then
 * runs the optional close callback. The dialog is returned unshown.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.widget.RichTextView.RichTextView

class LockerInfoDialog {

    companion object {
        fun create(
                context: Context,
                imageIds: Int,
                title: Int,
                description: Int,
                closeCallback: (() -> Unit)? = null
        ): MaterialDialog {
            val dialog = MaterialDialog.Builder(context)
                    .customView(R.layout.dialog_delivery_ef_locker_info, false)
                    .build()

            dialog.view.findViewById<ImageView>(R.id.imageView).setImageResource(imageIds)
            dialog.view.findViewById<TextView>(R.id.lockerTitleView).text = context.getString(title)
            val termsText: String = context.getString(description)
            val url =
                    context.getString(R.string.TXT_Store_Delivery_AlfredLocker_Url)
            // The same url string is both the text matched in the description and the address
            // opened on click. Changing that one resource changes both.
            val richTextView = RichTextView(context, termsText)
                    .matchFirst(url)
                    .textColor(ColorUtils.shared.getThemePrimaryColorIds())
                    .clickable(View.OnClickListener {
                        OpenUrlUtils.shared.openBrowser(url)
                    })
            // activateLink gets the description view, and its result then replaces that view's
            // text, so the plain string from getString is never shown on its own.
            val s = richTextView.activateLink(dialog.view.findViewById<TextView>(R.id.descriptionView))
            dialog.view.findViewById<TextView>(R.id.descriptionView).text = s

            // The dialog is dismissed first, so closeCallback runs after it has started closing.
            dialog.view.findViewById<Button>(R.id.okButton).setOnClickListener {
                dialog.dismiss()
                closeCallback?.invoke()
            }

            return dialog
        }
    }
}
