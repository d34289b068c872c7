/*
 * Builds an EasyParcel setup prompt on the shared common-info layout and turns each of its three
 * buttons into a SettingEasyParcelActionType passed to an optional callback. The create factory
 * hides the layout's images, fills in a centred title and body and two button labels, wires the
 * listeners and returns the dialog without showing it. The caller must call show() and decide what
 * each action does.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeTextView

class EasyParcelTipDialog {

    companion object {
        fun create(
                context: Context,
                callBack: ((SettingEasyParcelActionType) -> Unit)? = null
        ): MaterialDialog {
            val dialog = MaterialDialog.Builder(context)
                    .customView(R.layout.dialog_common_info, false).build()

            dialog.view.findViewById<AppCompatImageView>(R.id.imageView).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).text =
                context.getText(R.string.TXT_Store_Delivery_EasyParcel_Dialog_Setup_Title)
            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).gravity = Gravity.CENTER
            dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).text =
                context.getString(R.string.TXT_Store_Delivery_EasyParcel_Dialog_Setup_Content)
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).gravity = Gravity.CENTER
            dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).text =
                context.getString(R.string.TXT_Store_Delivery_EasyParcel_Continue_To_Activate)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).text =
                context.getString(R.string.TXT_STORE_Payment_Alipay_Register)

            // Taps outside the dialog do not close it, so the user has to pick a button. This call
            // does not block the back key.
            dialog.setCanceledOnTouchOutside(false)

            // create sets no text on the middle button, so it keeps whatever label the layout
            // gives it. It dismisses the dialog before reporting EditProductWeight.
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).setOnClickListener {
                dialog.dismiss()
                callBack?.invoke(SettingEasyParcelActionType.EditProductWeight)
            }
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).setOnClickListener {
                dialog.dismiss()
                callBack?.invoke(SettingEasyParcelActionType.SettingAccountInfo)
            }
            // This listener does not dismiss, so the dialog stays open after Register is reported.
            // With a null callback a tap here does nothing.
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setOnClickListener {
                callBack?.invoke(SettingEasyParcelActionType.Register)
            }

            return dialog
        }
    }

}
