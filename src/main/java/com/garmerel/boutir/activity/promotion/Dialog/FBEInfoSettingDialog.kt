/*
 * Builds an information dialog from a shared common-info layout. It hides the layout's images,
 * description, middle button and bottom text, so only the title and two buttons show. The primary
 * button dismisses the dialog and then runs the optional callback, while the secondary button only
 * dismisses it. All text comes from string resources, and the secondary button's color is taken
 * from ColorUtils.shared when the dialog is built.
 */
package com.garmerel.boutir.activity.promotion.Dialog

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.theme.ThemeTextView

object FBEInfoSettingDialog {
    fun createFBEInfoDialog(
        context: Context,
        callBack: (() -> Unit)? = null
    ): MaterialDialog {
        val dialog = MaterialDialog.Builder(context)
            .customView(R.layout.dialog_common_info, false)
            .build()

        dialog.view.findViewById<AppCompatImageView>(R.id.imageView)
            .apply { visibility = View.GONE }

        dialog.view.findViewById<AppCompatTextView>(R.id.title_View)
            .apply { text = context.getString(R.string.TXT_Promotion_Pixdl_Setting_Dialog_Title) }

        dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView)
            .apply { visibility = View.GONE }

        dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView)
            .apply { visibility = View.GONE }

        dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView)
            .apply { visibility = View.GONE }

        dialog.view.findViewById<ThemeTextView>(R.id.middleButton)
            .apply { visibility = View.GONE }

        // apply returns the view, so the listener chained after it attaches to okButton. dismiss
        // runs before the callback, so the dialog is already closing when the callback runs.
        dialog.view.findViewById<ThemeTextView>(R.id.okButton)
            .apply { text = context.getString(R.string.TXT_Promotion_Pixel_Setting_Dialog_Learn_Setup_Title) }
            .setOnClickListener {
                dialog.dismiss()
                callBack?.let{ it() }
            }

        dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc)
            .apply {
                visibility = View.GONE
            }

        // This button passes no callback, so choosing later sends the caller no signal.
        dialog.view.findViewById<ThemeTextView>(R.id.otherButton)
            .apply { text = context.getString(R.string.TXT_APP_Later) }
            .apply {
                setOnClickListener {
                    dialog.dismiss()
                }
            }
            .also { textView ->
                textView.setTextColor(
                    ColorUtils.shared.queryMainBlueTextColor(context)
                )
            }

        return dialog
    }
}
