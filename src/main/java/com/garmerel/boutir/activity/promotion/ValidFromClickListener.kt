/*
 * Handles a tap on the valid-from row: logs the Promotion_tap_valid_from analytics event, then
 * shows a DatePickerFragment whose picked date goes to ValidFromDateSetListener for the same
 * activity.
 */
package com.garmerel.boutir.activity.promotion

import android.view.View
import com.garmerel.boutir.app.App

internal class ValidFromClickListener(private val activity: CouponCodeInfoActivity) :
    ((View) -> Unit) {

    override fun invoke(view: View) {
        App.me.trackingEventGA("Promotion_tap_valid_from", "Promotion_tap_valid_from", null)
        val fragment = CouponCodeInfoActivity.DatePickerFragment().apply {
            config(true,  ValidFromDateSetListener(this@ValidFromClickListener.activity))
        }
        fragment.show(activity.supportFragmentManager, "Date Picker")
    }

}
