/*
 * Builds a success dialog that cannot be cancelled, using the shared common-info layout. It shows
 * a success icon, the caller's title and subtitle, and one button that runs the optional callback
 * and then closes the dialog. Every other optional element of the layout is hidden. The dialog is
 * returned unshown, so the caller must call show() on it.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.widgets

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeTextView

object CreateAdSuccessDialog {

    fun create(
        context: Context,
        title: String,
        subTitle: String,
        backButtonTitle: String,
        callBack: (() -> Unit)? = null
    ) : MaterialDialog {

        val dialog = MaterialDialog.Builder(context)
            .customView(R.layout.dialog_common_info, false)
            .build()

        // With both flags off, back presses and outside taps do nothing, so the user can close the
        // dialog only with the button set up below.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        dialog.view.findViewById<AppCompatImageView>(R.id.imageView)!!
            .setImageResource(R.drawable.icon_setting_success)
        dialog.view.findViewById<AppCompatTextView>(R.id.title_View).run {
            text = title
        }
        dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).run {
            text = subTitle
        }
        // The extra image, middle button, bottom text and second button are hidden. Because of the
        // !!, each of these ids must exist in dialog_common_info or this call throws.
        dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView)!!
            .visibility = View.GONE
        dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView)!!
            .visibility = View.GONE
        dialog.view.findViewById<ThemeTextView>(R.id.middleButton)!!
            .visibility = View.GONE
        dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc)!!
            .visibility = View.GONE
        dialog.view.findViewById<ThemeTextView>(R.id.otherButton)!!
            .visibility = View.GONE

        dialog.view.findViewById<ThemeTextView>(R.id.okButton).run {
            text = backButtonTitle
            setOnClickListener {
                callBack?.invoke()
                dialog.dismiss()
            }
        }

        return dialog
    }

}
