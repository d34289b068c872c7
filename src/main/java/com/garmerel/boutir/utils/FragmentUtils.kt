/*
 * Shows a two-button confirmation dialog from a fragment, with the message and button texts taken
 * from string resources, a grey cancel button and a green confirm button.
 */
package com.garmerel.boutir.utils

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R

fun Fragment.showUpgradePlanDialog(
    @StringRes messageRes: Int,
    @StringRes cancelRes: Int,
    @StringRes confirmRes: Int,
    completion: ((confirm: Boolean) -> Unit)? = null
) {
    MaterialDialog
        .Builder(requireActivity())
        .content(this.getString(messageRes))
        .negativeColor(ContextCompat.getColor(requireActivity(), R.color.COLOR_Disable_Grey))
        .positiveColor(ContextCompat.getColor(requireActivity(), R.color.COLOR_Theme_Green))
        .positiveText(this.getString(confirmRes))
        .negativeText(this.getString(cancelRes))
        .cancelable(false)
        .canceledOnTouchOutside(false)
        .onPositive { dialog, _ ->
            dialog.dismiss()
            completion?.invoke(true)
        }
        .onNegative { dialog, _ ->
            dialog.dismiss()
            completion?.invoke(false)
        }.show()
}
