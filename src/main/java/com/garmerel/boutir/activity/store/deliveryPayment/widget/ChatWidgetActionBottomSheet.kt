/*
 * Shows a bottom sheet offering replace, delete and cancel actions for a chat widget item. The
 * constructor inflates the layout, labels the replace button and wires all three clicks, so
 * callers only assign onReplace and onDelete and then call show. Both action buttons run their
 * callback, if one is set, and then dismiss the dialog, while cancel only dismisses. The same
 * dialog is reused across shows, so updateReplaceText can relabel the button in between.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.widget

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garmerel.boutir.R

class ChatWidgetActionBottomSheet(activity: Activity, replaceText: String) {

    /**
     * Read when the delete button is tapped, before the dialog closes; while null, a tap only
     * closes the sheet.
     */
    var onDelete: (() -> Unit)? = null

    var onReplace: (() -> Unit)? = null

    private var bottomSheetDialog: BottomSheetDialog

    /**
     * Taken from the parent of the content view and used to force the expanded state on each show.
     */
    private var behavior: BottomSheetBehavior<View>? = null

    private var replaceBtnView: TextView? = null

    init {
        bottomSheetDialog = BottomSheetDialog(activity)

        val view = LayoutInflater.from(activity).inflate(R.layout.bottomsheet_chatwidget_action, null)

        bottomSheetDialog.setContentView(view)

        // setContentView must run first, because it puts the view inside the dialog's sheet
        // container, and that parent is what carries the behavior.
        behavior = BottomSheetBehavior.from(view.parent as View)

        replaceBtnView = view.findViewById<View>(R.id.replaceBtnView) as TextView

        replaceBtnView?.text = replaceText

        replaceBtnView?.setOnClickListener {
            onReplace?.invoke()
            bottomSheetDialog.dismiss()
        }

        view.findViewById<TextView>(R.id.deleteBtnView).setOnClickListener {
            onDelete?.invoke()
            bottomSheetDialog.dismiss()
        }

        view.findViewById<TextView>(R.id.cancelView).setOnClickListener {
            bottomSheetDialog.dismiss()
        }
    }

    fun updateReplaceText(replaceText: String) {
        replaceBtnView?.text = replaceText
    }

    fun show() {
        bottomSheetDialog.show()
        // Set after show so the sheet opens fully expanded instead of at its peek height.
        behavior!!.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun dismiss() {
        bottomSheetDialog.dismiss()
        behavior?.state = BottomSheetBehavior.STATE_COLLAPSED
    }
}
