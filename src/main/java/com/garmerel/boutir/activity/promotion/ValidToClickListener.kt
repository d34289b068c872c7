package com.garmerel.boutir.activity.promotion

import android.view.View
import com.garmerel.boutir.app.App

/**
 * Handles a tap on the valid-to row: logs the Promotion_tap_valid_to analytics event, then shows a
 * DatePickerFragment whose picked date goes to ValidToDateSetListener for the same activity.
 */
internal class ValidToClickListener(private val activity: CouponCodeInfoActivity) :
    ((View) -> Unit) {

    override fun invoke(view: View) {
        App.me.trackingEventGA("Promotion_tap_valid_to", "Promotion_tap_valid_to", null)
        val fragment = CouponCodeInfoActivity.DatePickerFragment().apply {
            config(false,  ValidToDateSetListener(this@ValidToClickListener.activity))
        }
        fragment.show(activity.supportFragmentManager, "Date Picker")
    }

}
