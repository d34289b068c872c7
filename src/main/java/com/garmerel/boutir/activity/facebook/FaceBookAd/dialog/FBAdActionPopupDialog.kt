/*
 * Builds a warning-style confirmation dialog from the shared common-info layout. Resource ids fill
 * the title, the description and the labels of two buttons, and the layout's other images, middle
 * button and bottom text are hidden. The confirm button's background is loaded as a drawable from
 * okButtonColorRes. Only the confirm button runs the callback, while the other button just
 * dismisses. The dialog is returned without being shown.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.dialog

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeTextView

object FBAdActionPopupDialog {
  fun create(
    context: Context,
    titleRes: Int,
    descriptionRes: Int,
    okButtonRes: Int,
    otherButtonRes: Int,
    okButtonColorRes: Int,
    callBack: (() -> Unit)? = null
  ): MaterialDialog {
    // Views are found on the built dialog, so build must run before any findViewById. Each cast
    // assumes the view's type in the layout.
    val dialog = MaterialDialog.Builder(context)
      .customView(R.layout.dialog_common_info, false)
      .build()

    (dialog.findViewById(R.id.imageView) as AppCompatImageView).setImageDrawable(
      ContextCompat.getDrawable(context, R.drawable.warning_icon)
    )

    (dialog.findViewById(R.id.title_View) as AppCompatTextView).text = context.getString(titleRes)
    (dialog.findViewById(R.id.middle_imageView) as AppCompatImageView).visibility = View.GONE
    (dialog.findViewById(R.id.descriptionView) as AppCompatTextView).text =
      context.getString(descriptionRes)
    (dialog.findViewById(R.id.otherImageView) as AppCompatImageView).visibility = View.GONE
    (dialog.findViewById(R.id.middleButton) as ThemeTextView).visibility = View.GONE

    (dialog.findViewById(R.id.okButton) as ThemeTextView).text = context.getString(okButtonRes)
    (dialog.findViewById(R.id.okButton) as ThemeTextView).background =
      ContextCompat.getDrawable(context, okButtonColorRes)
    (dialog.findViewById(R.id.okButton) as ThemeTextView).setOnClickListener {
      // The dialog is dismissed first, so the callback runs after it has closed.
      dialog.dismiss()
      callBack?.invoke()
    }

    (dialog.findViewById(R.id.bottomDesc) as AppCompatTextView).visibility = View.GONE

    (dialog.findViewById(R.id.otherButton) as ThemeTextView).text =
      context.getString(otherButtonRes)
    (dialog.findViewById(R.id.otherButton) as ThemeTextView).setTextColor(
      ContextCompat.getColor(
        context,
        R.color.COLOR_Text_Blue
      )
    )
    (dialog.findViewById(R.id.otherButton) as ThemeTextView).setOnClickListener {
      dialog.dismiss()
    }

    return dialog

  }
}
