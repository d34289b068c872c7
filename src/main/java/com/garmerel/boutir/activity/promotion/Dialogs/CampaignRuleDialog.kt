/*
 * Builds a Material dialog from the campaign rule layout whose close button dismisses it and then
 * runs the optional callback; the dialog is returned unshown, so callers must show it.
 */
package com.garmerel.boutir.activity.promotion.Dialogs

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeButton

class CampaignRuleDialog {
    companion object {
        fun create(context: Context, callBack: (() -> Unit)? = null): MaterialDialog {
            val dialog = MaterialDialog.Builder(context)
                .customView(
                    R.layout.dialog_campaign_rule,
                    false
                ).build()

            dialog.view.findViewById<ThemeButton>(R.id.btnClose).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    dialog.dismiss()
                    // Runs after dismiss, so the callback sees a closed dialog; a null callback
                    // only closes.
                    callBack?.invoke()
                }
            })
            return dialog
        }
    }
}
