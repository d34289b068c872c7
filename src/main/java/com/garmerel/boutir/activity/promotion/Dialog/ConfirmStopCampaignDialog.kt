/*
 * Builds a dialog from the campaign-stop layout whose close button dismisses it and then runs an
 * optional callback. One overload shows the layout's own text as it is. The other hides the first
 * description container and fills the title and description from string resources, so callers pick
 * the overload by whether they need their own wording.
 */
package com.garmerel.boutir.activity.promotion.Dialog

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeButton

class ConfirmStopCampaignDialog {
    companion object {
        fun create(context: Context, callBack: (() -> Unit)? = null): MaterialDialog {
            val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_campaign_stop, false)
                .build()

            // Only this button's tap runs the callback, after dismiss; closing the dialog any
            // other way skips it.
            dialog.view.findViewById<ThemeButton>(R.id.btnClose).apply {
                setOnClickListener {
                    dialog.dismiss()
                    callBack?.let { it() }
                }
            }

            return dialog
        }

        fun create(
            context: Context,
            titleRes: Int,
            messageRes: Int,
            callBack: (() -> Unit)? = null
        ): MaterialDialog {
            val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_campaign_stop, false)
                .build()

            dialog.view.findViewById<LinearLayout>(R.id.descriptionContainerView1).apply {
                visibility = View.GONE
            }

            // titleRes and messageRes must be valid string resource ids, because getString throws
            // for an unknown id.
            dialog.view.findViewById<TextView>(R.id.textTitle)
                .apply {
                    text = context.getString(titleRes)
                }

            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView)
                .apply {
                    text = context.getString(messageRes)
                }

            dialog.view.findViewById<ThemeButton>(R.id.btnClose).apply {
                setOnClickListener {
                    dialog.dismiss()
                    callBack?.let { it() }
                }
            }

            return dialog
        }
    }
}
