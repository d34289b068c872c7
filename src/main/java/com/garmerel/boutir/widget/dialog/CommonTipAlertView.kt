/*
 * Wraps a MaterialDialog built from a custom tip layout and exposes its images, title and
 * description through getters that look them up in the dialog on each access. Callers fill those
 * views, add action buttons through addActionButtons and then call show. The cancel flags are
 * fixed when the dialog is built, and shouldFixedWidth is read only in show.
 */
package com.garmerel.boutir.widget.dialog

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ScreenSizeUtil
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class CommonTipAlertView(context: Context, isCancelable: Boolean = true, isCanceledOnTouchOutside: Boolean = true, private val shouldFixedWidth: Boolean = true) {
    
    /**
     * Built once when this object is constructed, so the cancel options cannot change afterwards.
     */
    private val dialog: MaterialDialog = MaterialDialog.Builder(context)
        .customView(R.layout.widget_common_tip_dialog, false)
        .cancelable(isCancelable)
        .canceledOnTouchOutside(isCanceledOnTouchOutside)
        .build()
        
    val iconImageView: ThemeImageView
        get() = dialog.findViewById(R.id.imageView) as ThemeImageView

    val middleImageView: ThemeImageView
        get() = dialog.findViewById(R.id.middleImageView) as ThemeImageView

    val titleView: ThemeTextView
        get() = dialog.findViewById(R.id.titleLabel) as ThemeTextView

    val descView: ThemeTextView
        get() = dialog.findViewById(R.id.descriptionView) as ThemeTextView

    /**
     * Private, so buttons enter the container only through addActionButtons.
     */
    private val actionStackView: ThemeLinearLayout
        get() = dialog.findViewById(R.id.actionContainerView) as ThemeLinearLayout
    
    /**
     * Spreads the array into the vararg form, so both entry points behave the same.
     */
    fun addActionButton(actionButtons: Array<CustomerActionButton>) {
        addActionButtons(*actionButtons)
    }
    
    fun addActionButtons(vararg actionButtons: CustomerActionButton) {
        // Clearing first makes repeated calls replace the buttons rather than append to them. With
        // no arguments the container ends up empty but still shown.
        if (this.actionStackView.childCount > 0) {
            this.actionStackView.removeAllViews()
        }
        this.actionStackView.setHidden(false)
        actionButtons.forEach {

            // Each button fills the width, wraps its height and gets a 16dp bottom margin, the
            // last one included.
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            ScreenSizeUtil.shared.apply {
                params.setMargins(0,0,0, dpToPx(16))
            }
            // This replaces any layout params the button already had.
            it.layoutParams = params

            // Android's addView throws if the button already has a parent, so a button can sit in
            // only one dialog at a time.
            this.actionStackView.addView(it)
        }
    }

    fun show() {
        dialog.show()
        // Without a fixed width the dialog wraps its content instead of taking the standard width.
        if (!shouldFixedWidth) dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
