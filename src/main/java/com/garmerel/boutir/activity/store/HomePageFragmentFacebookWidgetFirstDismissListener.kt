/*
 * Click listener that dismisses the dialog it was built with, whichever view is clicked.
 */
package com.garmerel.boutir.activity.store

import android.view.View
import com.garmerel.boutir.widget.dialog.CommonTipAlertView

internal class HomePageFragmentFacebookWidgetFirstDismissListener(
        private val dialog: CommonTipAlertView
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
