/*
 * Builds a MaterialDialog from a custom layout where the user enters a phone number to go with a
 * preset message, and hands the trimmed number to an optional callback. The hint text always takes
 * the theme header colour, and the send button takes a rounded theme-coloured background only for
 * enterprise users. The dialog is only built here, not shown, and both the close icon and the send
 * button dismiss it.
 */
package com.garmerel.boutir.activity.base.Dialog

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils

object ShareWhatsAppDialog {
         fun createWhatsAppDialog(
            context: Context,
            countryCode: String?,
            showMessage: String,
            callBack: ((String) -> Unit)? = null
        ): MaterialDialog {
            val alertDialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_share_to_whatsapp, false)
                .build()

            (alertDialog.findViewById(R.id.hint) as TextView).setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(context))

            // GradientDrawable is assigned through View.setBackground, which exists from API 16,
            // so on older devices the button keeps its layout background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (App.me.isEnterpriseUser()) {
                    val buttonBg = GradientDrawable()
                    buttonBg.cornerRadius = 62f
                    buttonBg.setColor(ColorUtils.shared.queryThemePrimaryColor(context))

                    (alertDialog.findViewById(R.id.send_button) as Button).background = buttonBg
                }
            }

            // When no country code is given, the phone field keeps whatever text the layout
            // defines.
            if (countryCode != null) {
                (alertDialog.findViewById(R.id.phone_number) as EditText).setText(countryCode)
            }

            val messageView = (alertDialog.findViewById(R.id.message_view) as TextView)
            messageView.text = showMessage

            (alertDialog.findViewById(R.id.phone_number_clear) as ImageView).setOnClickListener {
                (alertDialog.findViewById(R.id.phone_number) as EditText).setText("")
            }

            (alertDialog.findViewById(R.id.closeBtn) as ImageView).setOnClickListener {
                alertDialog.dismiss()
            }

            (alertDialog.findViewById(R.id.send_button) as Button).setOnClickListener {
                // Without a callback, tapping send only dismisses the dialog and the number is
                // never read.
                callBack?.apply {
                    val editText = (alertDialog.findViewById(R.id.phone_number) as EditText)
                    val number = editText!!.text.toString()
                    // Only leading and trailing whitespace is removed, so " +44 123 " arrives as
                    // "+44 123", and an empty field arrives as "".
                    this.invoke(number.trim())
                }
                // Dismissal runs after the callback returns, so the callback can still read the
                // dialog's views.
                alertDialog.dismiss()
            }
            // Builder.build() does not display the dialog, so the caller must call show() on the
            // result.
            return alertDialog
        }
}
